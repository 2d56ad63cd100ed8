/*
 * Shows a confirm dialog with an optional title, a message, and submit and cancel buttons, built
 * from the dialog_commom layout. Constructors and the chained setSubmitText and setCancelText only
 * store values. onCreate calls initViews, which copies them into the views, so those two setters
 * must run before the dialog is first shown. setDialogTitle and setContentText update the stored
 * text, and also the views once they exist. Clicks go to the ButtonClickListener with a flag that
 * tells cancel from submit; cancel also dismisses, while submit leaves dismissal to the listener.
 */
package com.norvonix.partner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvonix.partner.R;

public class CommonDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept so setContentBackground can resolve drawable resources.
     */
    private Context context;

    private TextView titleText;
    private TextView contentText;
    private TextView submitButton;
    private TextView cancelButton;
    private View dividerView;

    private String title;
    private String content;
    private String submitText;
    private String cancelText;

    /**
     * Only the four-argument constructor sets this; when true, initViews hides the cancel button
     * and the divider.
     */
    private boolean singleButton;

    /**
     * Read once in initViews, so changing it after the dialog is created has no effect.
     */
    private boolean grayBackground = false;

    private ButtonClickListener buttonClickListener;

    public interface ButtonClickListener {
        /**
         * isCancelClick is true for the cancel button and false for the submit button.
         */
        void onButtonClick(Dialog dialog, boolean isCancelClick);
    }

    public CommonDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
    }

    public CommonDialog(Context context, String content) {
        super(context, R.style.dialog);
        this.context = context;
        this.content = content;
    }

    public CommonDialog(Context context, String title, String content) {
        super(context, R.style.dialog);
        this.context = context;
        this.content = content;
        this.title = title;
    }

    public CommonDialog(Context context, String title, String content, boolean singleButton) {
        super(context, R.style.dialog);
        this.context = context;
        this.content = content;
        this.title = title;
        this.singleButton = singleButton;
    }

    public CommonDialog(Context context, boolean grayBackground) {
        super(context, R.style.dialog);
        this.context = context;
        this.grayBackground = grayBackground;
    }

    /**
     * Unlike the public constructors, this one uses the caller's cancelable flag and cancel
     * listener instead of the R.style.dialog theme.
     */
    protected CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    public CommonDialog setSubmitText(String submitText) {
        this.submitText = submitText;
        return this;
    }

    public CommonDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_commom);
        // Touches outside the window don't close the dialog; only the buttons or the cancel path
        // of the base Dialog do.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        contentText = (TextView) findViewById(R.id.content);
        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.dialog_title);
        // A null or empty title is normalised to "" and the title view is removed from layout with
        // GONE, so later reads of title never see null.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            title = "";
            titleText.setText(title);
            titleText.setVisibility(View.GONE);
        }

        contentText.setText(content);

        // When no custom label was set, the button keeps the text defined in the layout.
        if (!TextUtils.isEmpty(submitText)){
            submitButton.setText(submitText);
        }

        if (!TextUtils.isEmpty(cancelText)){
            cancelButton.setText(cancelText);
        }

        // This must follow the lookup of contentText, because setContentBackground does nothing
        // while contentText is null.
        if (grayBackground) {
            setContentBackground(R.drawable.bg_gray_dialog);
        }

        dividerView = findViewById(R.id.dialog_vertical_divider);
        // 单按钮
        if (singleButton){
            dividerView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            // With cancel gone, submit takes a selector background meant for a single full-width
            // button.
            submitButton.setBackgroundResource(R.drawable.bg_common_dialog_single_button_selector);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton){
            if(buttonClickListener != null){
                buttonClickListener.onButtonClick(this, true);
            }
            // Only cancel dismisses here, after the listener has run; the submit branch below
            // leaves the dialog open.
            dismiss();
        }else if (v == submitButton){
            if(buttonClickListener != null){
                buttonClickListener.onButtonClick(this, false);
            }
        }
    }

    public ButtonClickListener getButtonClickListener() {
        return buttonClickListener;
    }

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * Null or empty becomes "". Before onCreate, only the field changes, and initViews shows it
     * later; afterwards the view is updated and hidden or shown to match.
     */
    public void setDialogTitle(String title){
        if(!TextUtils.isEmpty(title)){
            this.title = title;
        }else{
            this.title = "";
        }
        if(titleText != null){
            // The title is hidden when cleared and shown again when set.
            if(TextUtils.isEmpty(this.title)){
                titleText.setVisibility(View.GONE);
            }else{
                titleText.setVisibility(View.VISIBLE);
            }
            titleText.setText(this.title);
        }
    }

    /**
     * Null or empty becomes "". Before the views exist, the value is only stored for initViews to
     * apply.
     */
    public void setContentText(String content){
        if(!TextUtils.isEmpty(content)){
            this.content = content;
        }else{
            this.content = "";
        }

        if(contentText != null){
            contentText.setText(this.content);
        }
    }


    /**
     * Narrows the message to WRAP_CONTENT so the drawable wraps the text, then requests a layout.
     * The cast requires contentText's parent to be a RelativeLayout.
     */
    public void setContentBackground(int backgroundRes){
        if (contentText != null){
            ((RelativeLayout.LayoutParams) contentText.getLayoutParams()).width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            contentText.requestLayout();
            contentText.setBackgroundDrawable(context.getResources().getDrawable(backgroundRes));
        }
    }
}
