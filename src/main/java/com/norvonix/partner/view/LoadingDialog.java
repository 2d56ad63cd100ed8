/*
 * A modal loading dialog with a message line, 270 dp wide. Back presses and outside touches cannot
 * close it, so only dismiss() ends it.
 */
package com.norvonix.partner.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.util.DisplayUtils;

public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view and messageView exist only after onCreate(), which runs on the first
        // show(). setMessage() must therefore come after show(), or messageView is still null.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading, null);
        setContentView(view);

        // Both flags are off, so only code can close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 设置对话框宽度
        Window window = getWindow();
        assert window != null;
        WindowManager.LayoutParams lp = window.getAttributes();

        // The 270 dp width is converted to pixels for the current density before it is written
        // back to the window.
        lp.width = DisplayUtils.dipToPx(getContext(), 270);

        window.setAttributes(lp);

        messageView = view.findViewById(R.id.dialog_loading_desc);
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
