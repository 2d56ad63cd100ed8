/*
 * Shows the signed-in user's profile screen: the nickname comes from preferences and the avatar is
 * loaded only when the application holds a URL. Tapping the logout row opens a confirmation
 * dialog. Confirming sends a GET logout request. Whether the server answers with any code or the
 * request fails, clearSessionAndExit clears the local session and closes the screen, so the user
 * ends up logged out locally even when the server call does not succeed.
 */
package com.norvonix.partner.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.Logout;
import com.norvonix.partner.dialog.CommonDialog;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.LogoutHelper;

public class UserActivity extends BaseActivity {

    private ImageView ivBack;

    private LinearLayout logoutLayout;
    private TextView nameView;
    private ImageView avatarView;

    /**
     * Adds no new-task flag, so the context must be one that can start activities without it, such
     * as an Activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UserActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        ivBack = (ImageView) findViewById(R.id.back);
        nameView = (TextView) findViewById(R.id.name);
        avatarView = (ImageView) findViewById(R.id.avatar);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActivity.this.finish();
            }
        });

        // The empty default leaves the name view blank when no nickname has been stored.
        String nickName = PreferenceStore.getSingleInstance(getApplicationContext()).getString("nickname", "");
        nameView.setText(nickName);

        logoutLayout = (LinearLayout) findViewById(R.id.logout);

        // The avatar is requested only for a non-empty URL; otherwise the image from the layout
        // stays in place.
        if(!TextUtils.isEmpty(ZerbaApplication.getAvatarUrl())) {
            ImageLoader2.getInstance().loadCropped(avatarView, ZerbaApplication.getAvatarUrl(), 180, 0);
        }

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CommonDialog dialog = new CommonDialog(getActivity());
                dialog.setDialogTitle("提示");
                dialog.setContentText("确定退出登录?");
                dialog.setButtonClickListener(new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(Dialog dialog, boolean cancelButton) {
                        // Only the cancel button just dismisses the dialog; the other button
                        // starts the logout request.
                        if (cancelButton) {
                            dialog.dismiss();
                        } else {
                            HttpClient.getInstance(UserActivity.this).get().url(ApiUrls.LOGOUT)
                                    .addParam("channel", "tianbao")
                                    .enqueue(new ResponseCallback<Logout>() {
                                        @Override
                                        public void onSuccess(int statusCode, Logout logout) {
                                            // The try block covers a response whose meta or
                                            // results are missing. Any exception, such as a
                                            // NullPointerException, is shown as toast text instead
                                            // of the server's message.
                                            try {
                                                if (logout.getMeta().getCode() == 0) {
                                                    Toast.makeText(UserActivity.this, logout.getResults().getTitle(), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(UserActivity.this, logout.getMeta().getMsg(), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(UserActivity.this, "" + e, Toast.LENGTH_SHORT).show();
                                            }
                                            // This sits outside the try block, so the session is
                                            // cleared for a zero code, a nonzero code and a
                                            // malformed body alike.
                                            clearSessionAndExit();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String errorMsg) {
                                            // A network or HTTP failure still clears the local
                                            // session, and a success message is shown, so the user
                                            // is logged out locally regardless of the server.
                                            clearSessionAndExit();
                                            Toast.makeText(UserActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Clears the stored session before finishing, so the next screen no longer sees the user as
     * logged in.
     */
    private void clearSessionAndExit() {
        LogoutHelper.clearUserSession();
        finish();
    }

}
