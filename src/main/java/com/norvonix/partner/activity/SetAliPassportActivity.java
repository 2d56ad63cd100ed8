/*
 * Lets the user bind a payout account by entering an account number, a name and an SMS code sent
 * to the phone number stored in ZerbaApplication. onCreate wires every view: the masked phone
 * label, a submit button that checks the three fields before posting them, and a "get code"
 * button. The "get code" button starts a 60-second countdown through countdownHandler and
 * requests a code signed by createSignature. The countdown holds secondsLeft and the disabled
 * state of getCodeView until it reaches zero, and onDestroy clears it.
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
import com.norvonix.partner.bean.VerifyCode;
import com.norvonix.partner.bean.ZfbAccount;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.util.Md5Utils;
import com.norvonix.partner.util.ToastManager;

public class SetAliPassportActivity extends BaseActivity {


    private ImageView backView;
    private TextView okView;
    private EditText codeEdit;
    private EditText accountEdit;
    private EditText nameEdit;
    private TextView getCodeView;
    private TextView phoneView;

    /**
     * Remaining countdown seconds. It is decremented before each display, so the first label shows
     * 59, and it goes back to 60 when it reaches 0.
     */
    private int secondsLeft = 60;
    /**
     * The 'what' code of a countdown tick; handleMessage ignores every other message.
     */
    private static final int countdownMsg = 0;
    /**
     * Launches the screen with no extras, because everything it shows comes from ZerbaApplication.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SetAliPassportActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setalipassport);
        backView=(ImageView)findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        codeEdit=(EditText)findViewById(R.id.code);
        accountEdit=(EditText)findViewById(R.id.account);
        nameEdit=(EditText)findViewById(R.id.name);
        okView=(TextView)findViewById(R.id.ok);
        getCodeView=(TextView) findViewById(R.id.getcode);
        phoneView=(TextView)findViewById(R.id.phonenum);



        // Masks the middle four of eleven consecutive digits, e.g. 13812345678 becomes
        // 138****5678; a phone string with no run of eleven digits is shown unchanged.
        String maskedPhone=ZerbaApplication.getPhone().replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");
        phoneView.setText(maskedPhone);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order: account, then name, then code. Only the first empty
                // one gets a toast, and nothing is sent until all three are filled.
                if (TextUtils.isEmpty(accountEdit.getText().toString())) {
                    ToastManager.getInstance().showMessage(getContext(), "请输入支付宝账号");
                } else if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    ToastManager.getInstance().showMessage(getContext(), "请输入用户名");
                } else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
                    ToastManager.getInstance().showMessage(getContext(), "请输入验证码");
                } else {
                    // Posts the three raw field values; the request carries no tag, unlike the
                    // code request below.
                    HttpClient.getInstance(getContext()).post()
                            .url(ApiUrls.SET_ZFB_ACCOUNT)
                            .addParam("account_no", accountEdit.getText().toString())
                            .addParam("name", nameEdit.getText().toString())
                            .addParam("code", codeEdit.getText().toString())
                            .execute(new ResponseCallback<ZfbAccount>() {
                                @Override
                                public void onSuccess(int code, ZfbAccount response) {
                                    try {
                                        // A meta code of 0 means the binding succeeded: the
                                        // server's result title is shown and the screen closes.
                                        // Any other code shows the server's message and keeps the
                                        // form open.
                                        if (response.getMeta().getCode()==0){
                                            ToastManager.getInstance().showMessage(getContext(), response.getResults().getTitle());
                                            SetAliPassportActivity.this.finish();
                                        }else {
                                            ToastManager.getInstance().showMessage(getContext(), response.getMeta().getMsg());
                                        }
                                    } catch (Exception e) {
                                        // Any exception while reading the response, such as a
                                        // missing meta or results object, is shown to the user as
                                        // its toString text.
                                        ToastManager.getInstance().showMessage(getContext(), "" + e);
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int code, String msg) {
                                    try {
                                        ToastManager.getInstance().showMessage(getContext(), msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
        });
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first keeps repeat taps from starting a second request or
                // countdown until the timer ends.
                getCodeView.setEnabled(false);
                getCodeView.setBackgroundResource(R.drawable.bg_login_code_disable);
                getCodeView.setTextColor(getResources().getColor(R.color.verify_code_disable));
                // Removing pending ticks before sending one keeps a single tick chain alive; the
                // immediate send makes the label switch to 59 seconds at once.
                countdownHandler.removeMessages(countdownMsg);
                countdownHandler.sendEmptyMessage(countdownMsg);
                // Tagged with this activity and signed with createSignature. The countdown already
                // runs whether this request succeeds or fails.
                HttpClient.getInstance(SetAliPassportActivity.this).get().tag(SetAliPassportActivity.this)
                        .url(ApiUrls.VERIFY_CODE)
                        .addParam("mobile", ZerbaApplication.getPhone())
                        .addParam("signature", createSignature())
                        .execute(new ResponseCallback<VerifyCode>() {
                            @Override
                            public void onSuccess(int code, VerifyCode response) {
                                try {
                                    Toast.makeText(SetAliPassportActivity.this, response.getResults().getTitle(), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                try {
                                    Toast.makeText(SetAliPassportActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });

    }

    /**
     * Builds the uppercase MD5 hex of LoginActivity.appId, the literal "mobile", the stored phone
     * and LoginActivity.appSecret, joined in that order without separators.
     */
    private String createSignature() {
        return Md5Utils.md5(LoginActivity.appId + "mobile" + ZerbaApplication.getPhone() +  LoginActivity.appSecret).toUpperCase();
    }

    /**
     * 定时发送短信验证码的时间
     */
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        // Each tick lowers secondsLeft and either shows "剩余N秒" and schedules the next tick 1000 ms
        // later, or re-enables the button at zero. Starting from 60, ticks show 59 down to 1, and
        // the 60th tick (about 59 seconds in) restores the button.
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (msg.what == countdownMsg) {
                    secondsLeft--;
                    if (secondsLeft == 0) {
                        getCodeView.setEnabled(true);
                        getCodeView.setText("获取验证码");
                        getCodeView.setBackgroundResource(R.drawable.bg_login_code_enable);
                        getCodeView.setTextColor(getResources().getColor(R.color.verify_code_enable));
                        // Clears any extra tick left in the queue so the button stays enabled
                        // after the reset.
                        countdownHandler.removeMessages(countdownMsg);
                        secondsLeft = 60;
                    } else {
                        getCodeView.setText("剩余" + secondsLeft + "秒");
                        countdownHandler.sendEmptyMessageDelayed(countdownMsg, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued ticks so none runs against this activity's views after it is destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
        countdownHandler = null;
    }
}
