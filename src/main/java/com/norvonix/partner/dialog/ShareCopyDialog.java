/*
 * Shows a fixed-width, non-cancelable dialog with the share text, a close button, and a copy
 * button that hands the text to another app. Callers go through the static showCopyDialog, because
 * the constructor is private. shareType is compared by equals against the two public constants to
 * pick a route. The WEIXIN route shares through Umeng's ShareAction and, on success, shows a toast
 * and finishes the host Activity. The QQ route sends a plain-text ACTION_SEND intent to one fixed
 * package. Any other shareType makes the copy button do nothing.
 */
package com.norvonix.partner.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ToastManager;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareCopyDialog extends Dialog {

    private Context context;

    private TextView contentView;
    private ImageView closeButton;
    private TextView copyButton;

    /**
     * Matched by value in shareText, so callers should pass these constants as shareType.
     */
    public static String WEIXIN_COPY_TYPE = "去微信粘贴";
    public static String QQ_COPY_TYPE = "去QQ粘贴";

    private String shareContent;
    private String shareType;

    /**
     * Any exception thrown while building or showing the dialog is printed and swallowed, so the
     * caller gets no signal and no dialog appears.
     */
    public static void showCopyDialog(Context context, String shareContent, String shareType){
        try {
            new ShareCopyDialog(context, shareContent, shareType).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ShareCopyDialog(@NonNull Context context, String shareContent, String shareType) {
        super(context, R.style.dialog);
        this.context = context;
        this.shareContent = shareContent;
        this.shareType = shareType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.dialog_share_copy, null);
        setContentView(rootView);
        setCanceledOnTouchOutside(false);
        // Together with the line above, this blocks both outside touches and the back key from
        // closing the dialog, leaving the close button as the way out.
        setCancelable(false);
        Window dialogWindow = this.getWindow();
        assert dialogWindow != null;
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is fixed at 270 dp, converted to pixels by DisplayUtils; the other window
        // attributes keep their existing values.
        lp.width = DisplayUtils.dpToPx(context, 270.0F);
        dialogWindow.setAttributes(lp);

        contentView = rootView.findViewById(R.id.tv_dialog_share_copy_content);
        contentView.setText(shareContent);
        closeButton = rootView.findViewById(R.id.tv_dialog_share_copy_close);
        copyButton = rootView.findViewById(R.id.tv_dialog_share_copy_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void shareText(){

        if (shareType.equals(WEIXIN_COPY_TYPE)){
            // context is cast to Activity, so this route needs the dialog to be created from an
            // Activity.
            new ShareAction((Activity) context).withText(shareContent)
                    .setPlatform(SHARE_MEDIA.WEIXIN).setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    // Only a successful share reacts. Errors, cancels and start do nothing, so the
                    // dialog stays open in those cases.
                    ToastManager.getInstance().showMessage(context, "分享成功");
                    ((Activity) context).finish();
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {

                }
            }).share();
        }else if (shareType.equals(QQ_COPY_TYPE)){
            // setPackage limits delivery to a single app. If no activity there handles the intent,
            // startActivity throws ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.tencent.mobileqq");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareContent);
            context.startActivity(intent);
        }
    }

}
