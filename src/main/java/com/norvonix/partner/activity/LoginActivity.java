/*
 * Logs the user in with a mobile number and an SMS verification code. Asking for a code checks the
 * number, disables the code button and starts a one-second countdown on handler before the code
 * request goes out; the button comes back when the countdown ends. Logging in sends the number,
 * the code and a signature from buildSignature. When the server's meta code is 0, the user's
 * profile fields are saved to PreferenceStore, a BooleanState(true) event is posted, the
 * expiry-logout flag is cleared and the screen closes, opening the optional scheme link
 * afterwards.
 */
package com.norvonix.partner.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.Login;
import com.norvonix.partner.bean.VerifyCode;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.Md5Utils;
import com.norvonix.partner.view.LoadingDialog;

public class LoginActivity extends BaseActivity {

    /**
     * Both values go into buildSignature, whose result is sent with the code request and with the
     * login request.
     */
    public static String appId = "YOUR_APP_ID";
    public static String appSecret = "YOUR_APP_SECRET";

    /**
     * The only message code that handler acts on.
     */
    private static final int MSG_COUNTDOWN = 0;
    private EditText phoneInput;
    private EditText codeInput;

    private TextView getCodeButton;
    private TextView loginButton;
    private ImageView backButton;
    private TextView registerButton;
    private LoadingDialog loadingDialog;

    /**
     * Link passed in by startWithScheme; when it is set, it is opened through UrlRouter after a
     * successful login.
     */
    private String scheme;

    /**
     * Seconds left before a new code may be requested; handler lowers it and puts it back to 60
     * when it reaches 0.
     */
    private int countdown = 60;
    // counts the resend delay down once per second
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Trace: the click sends the first message at once, so countdown goes from 60 to
                // 59 and the label shows 59. Each message schedules the next one a second later,
                // so the label runs from 59 down to 1 and the button is enabled again about 59
                // seconds after the click.
                if (msg.what == MSG_COUNTDOWN) {
                    countdown--;
                    if (countdown == 0) {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText("获取验证码");
                        getCodeButton.setBackgroundResource(R.drawable.bg_login_code_enable);
                        getCodeButton.setTextColor(getResources().getColor(R.color.verify_code_enable));
                        // Drops any message still queued and resets countdown, so the next code
                        // request starts a fresh 60-second run.
                        handler.removeMessages(MSG_COUNTDOWN);
                        countdown = 60;
                    } else {
                        getCodeButton.setText("剩余" + countdown + "秒");
                        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false lets Handler run its own handleMessage as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as start, plus a link that onCreate reads from the "scheme" extra and that is opened
     * once login succeeds.
     */
    public static void startWithScheme(Context context, String scheme) {
        Intent intent = new Intent();
        intent.putExtra("scheme", scheme);
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Without the extra, scheme stays null and nothing is opened after login.
        if (getIntent().hasExtra("scheme")) {
            scheme = getIntent().getStringExtra("scheme");
        }

        initViews();
        setListeners();
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phone);
        codeInput = (EditText) findViewById(R.id.pwd);
        getCodeButton = (TextView) findViewById(R.id.getcode);
        loginButton = (TextView) findViewById(R.id.ok);
        backButton = (ImageView) findViewById(R.id.back);
        registerButton = (TextView) findViewById(R.id.register);
        loadingDialog = new LoadingDialog(getContext());
    }

    private void setListeners() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen finishes as the registration screen opens, so it is not left
                // underneath it.
                RegisterActivity.start(LoginActivity.this);
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An invalid number only shows a toast; the button and the countdown are left
                // untouched.
                if (TextUtils.isEmpty(phoneInput.getText().toString()) || !isValidPhone(phoneInput.getText().toString())) {
                    Toast.makeText(LoginActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    // The button is disabled and the countdown started before the request is sent,
                    // so a second tap cannot send another request while the first is pending.
                    getCodeButton.setEnabled(false);
                    getCodeButton.setBackgroundResource(R.drawable.bg_login_code_disable);
                    getCodeButton.setTextColor(getResources().getColor(R.color.verify_code_disable));
                    // Clearing queued countdown messages first means only one chain runs, moving
                    // the label one step per second.
                    handler.removeMessages(MSG_COUNTDOWN);
                    handler.sendEmptyMessage(MSG_COUNTDOWN);
                    HttpClient.getInstance(LoginActivity.this).get().setTag(LoginActivity.this)
                            .setUrl(ApiUrls.LOGIN_VERIFY_CODE)
                            .addParam("mobile", phoneInput.getText().toString())
                            .addParam("signature", buildSignature()).addParam("channel","tianbao")
                            .enqueue(new ResponseCallback<VerifyCode>() {
                                @Override
                                public void onSuccess(int statusCode, VerifyCode response) {
                                    try {
                                        // The server's title is shown as a toast; if the response
                                        // has no results, the exception is caught and nothing is
                                        // shown.
                                        Toast.makeText(LoginActivity.this,response.getResults().getTitle(),Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // A failed code request shows nothing, and the countdown keeps
                                // running until it ends by itself.
                                @Override
                                public void onFailure(int statusCode, String errorMsg) {

                                }
                            });
                }

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(TextUtils.isEmpty(phoneInput.getText().toString()) || !isValidPhone(phoneInput.getText().toString())){
                    Toast.makeText(LoginActivity.this,"请输入正确手机号码",Toast.LENGTH_SHORT).show();
                }else {

                    // The code is checked only for being non-empty; whether it is right is decided
                    // by the server.
                    if(TextUtils.isEmpty(codeInput.getText().toString())){
                        Toast.makeText(LoginActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                    }else{

                        loadingDialog.show();

                        HttpClient.getInstance(LoginActivity.this).get().setTag(LoginActivity.this)
                                .setUrl(ApiUrls.LOGIN)
                                .addParam("mobile", phoneInput.getText().toString())
                                .addParam("signature", buildSignature())
                                .addParam("code", codeInput.getText().toString()).addParam("channel","tianbao")
                                .enqueue(new ResponseCallback<Login>() {
                                    @Override
                                    public void onSuccess(int statusCode, Login response) {


                                        // Dismissed before the try block, so the dialog closes
                                        // even when reading the response throws.
                                        loadingDialog.dismiss();
                                        try {

                                            // A meta code other than 0 means the login was
                                            // refused; its message is shown only when there is
                                            // one, otherwise the user sees nothing.
                                            if(response.getMeta().getCode() != 0){
                                                if(!TextUtils.isEmpty(response.getMeta().getMsg())){
                                                    Toast.makeText(LoginActivity.this,response.getMeta().getMsg(),Toast.LENGTH_SHORT).show();
                                                }

                                            }else {
                                                // Each field is written to PreferenceStore at once
                                                // under its own key; is_proxy is stored as an int
                                                // and the rest as strings.
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putStringNow("pid", response.getResults().getUser().getPid());
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putStringNow("nickname", response.getResults().getUser().getNickname());
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putStringNow("user_id", response.getResults().getUser().getUser_id());
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putStringNow("invite_code", response.getResults().getUser().getInvite_code());
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putIntNow("is_proxy", response.getResults().getUser().getIs_proxy());
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putStringNow("invite_url", response.getResults().getUser().getInvite_url());
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putStringNow("phone", response.getResults().getUser().getPhone());
                                                PreferenceStore.getSingleInstance(getApplicationContext()).putStringNow("user_role", response.getResults().getUser().getUser_role());

                                                Toast.makeText(LoginActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
                                                // MainActivity's subscriber acts only on a false
                                                // flag, so this event changes nothing there.
                                                BusProvider.getBus().post(new BooleanState(true));
                                                // Re-arms MainActivity.logout, which skips
                                                // token-expiry logouts while this flag is true.
                                                ZerbaApplication.loggedOutOnExpiry = false;
                                                // finish does not end this method, so the link below
                                                // is still opened with this activity as its context.
                                                finish();

                                                if (!TextUtils.isEmpty(scheme)) {
                                                    UrlRouter.openUrl(LoginActivity.this.getContext(), scheme);
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, String errorMsg) {


                                        loadingDialog.dismiss();

                                        // Login failures show the error text handed over by the
                                        // HTTP layer.
                                        Toast.makeText(LoginActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }


                }
            }
        });
    }

    private void prepare() {
    }

    // upper-case MD5 of app id, "mobile", phone number and app secret
    private String buildSignature() {
        // Example: with app id A, number 12345678901 and secret S, the hashed text is
        // Amobile12345678901S. Because the number is read here, the signature always matches the
        // number sent in the same request.
        return Md5Utils.md5(appId + "mobile" + phoneInput.getText().toString() + appSecret).toUpperCase();
    }

     /**
      * Accepts exactly 11 digits starting with 1, because matches needs the whole string to fit:
      * 12345678901 passes, while a 10-digit number or one with a leading plus sign fails.
      */
     private static boolean isValidPhone(String phone) {
        if(!TextUtils.isEmpty(phone) && phone.matches("[1][1234567890]\\d{9}")){
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the queued countdown message, so the one-second chain stops with the screen and no
        // longer updates the button.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
