/*
 * Registers a new user by phone number, SMS verification code and invite code. getCodeButton
 * validates the phone, starts a countdown on countdownHandler and requests a code. registerButton
 * validates all three fields and sends the registration; both requests are signed by
 * buildSignature from the current phone. On a successful registration the returned user fields are
 * written to PreferenceStore, a BooleanState(true) event is posted on the bus and the screen
 * closes.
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

public class RegisterActivity extends BaseActivity{
	private EditText phoneInput,codeInput,inviteInput;
	private TextView getCodeButton,registerButton,agreementView,helpView;
	private ImageView backButton;
	private LoadingDialog loadingDialog;
	private static final int MSG_COUNTDOWN = 0;
	/**
	 * Seconds left on the resend countdown; starts at 60 and is reset to 60 when the countdown
	 * ends.
	 */
	private int countdownSeconds = 60;
	
	public static String APP_ID="YOUR_APP_ID";
	public static String APP_SECRET="YOUR_APP_SECRET";
	
	public static void start(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, RegisterActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		setListeners();
	}
	
	private void initViews(){
		phoneInput = findViewById(R.id.phone);
		codeInput = findViewById(R.id.pwd);
		getCodeButton = findViewById(R.id.getcode);
		registerButton = findViewById(R.id.ok);
		agreementView = findViewById(R.id.agree);
		backButton = findViewById(R.id.back);
		helpView = findViewById(R.id.how);
		inviteInput = findViewById(R.id.invite);
		// Created with the views so the register click can show it and both of its callbacks can
		// dismiss it.
		loadingDialog = new LoadingDialog(getActivity());
	}
	
	private void setListeners(){
		agreementView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://h5.app.example/app_h5/user_protocol?channel=tianbao";
				UrlRouter.openUrl(getActivity(), url);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
		getCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(phoneInput.getText().toString()) ||
						!isValidPhone(phoneInput.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
				}else{
					// The button stays disabled until the countdown handler reaches zero and
					// re-enables it.
					getCodeButton.setEnabled(false);
					getCodeButton.setBackgroundResource(R.drawable.bg_login_code_disable);
					getCodeButton.setTextColor(getResources().getColor(R.color.verify_code_disable) );
					// Clearing pending ticks before sending one keeps a single countdown chain, so
					// the seconds never drop twice per second.
					countdownHandler.removeMessages(MSG_COUNTDOWN);
					countdownHandler.sendEmptyMessage(MSG_COUNTDOWN);
					HttpClient.getInstance(RegisterActivity.this)
					.get()
					.setTag(RegisterActivity.this)
					.setUrl(ApiUrls.VERIFY_CODE)
					.addParam("mobile", phoneInput.getText().toString())
					.addParam("signature", buildSignature())
					.addParam("channel", "tianbao")
					.enqueue(new ResponseCallback<VerifyCode>() {
						@Override
						public void onSuccess(int code, VerifyCode bean) {
							try {
								// The toast shows the title field from the response's results; a
								// missing results object throws and is caught, so nothing is
								// shown.
								Toast.makeText(RegisterActivity.this, bean.getResults().getTitle(), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int code, String message) {
						}
					});
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: phone format, then a
				// non-empty code, then a non-empty invite code.
				if (TextUtils.isEmpty(phoneInput.getText().toString()) ||
						!isValidPhone(phoneInput.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(codeInput.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(inviteInput.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "请输入邀请码", Toast.LENGTH_SHORT).show();
				}else{
					loadingDialog.show();
					HttpClient.getInstance(RegisterActivity.this)
					.get()
					.setTag(RegisterActivity.this)
					.setUrl(ApiUrls.REGISTER)
					.addParam("mobile", phoneInput.getText().toString())
					.addParam("signature", buildSignature())
					.addParam("code", codeInput.getText().toString())
					.addParam("invite_code", inviteInput.getText().toString())
					.addParam("channel", "tianbao")
					.enqueue(new ResponseCallback<Login>() {
						@Override
						public void onSuccess(int code, final Login bean) {
							loadingDialog.dismiss();
							// A null meta, results or user throws into the catch, so the screen
							// stays open; any preference written before the throw remains.
							try {
								// A meta code other than 0 is treated as a rejection; its message
								// is shown only if the server sent one.
								if (bean.getMeta().getCode() != 0) {
									if (!TextUtils.isEmpty(bean.getMeta().getMsg())) {
										Toast.makeText(RegisterActivity.this, bean.getMeta().getMsg(), Toast.LENGTH_SHORT).show();
									}
								} else {
									// These keys are read elsewhere; QRCodeActivity.buildInviteUrl
									// reads nickname and invite_code to build the invite link.
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putStringNow(
											"pid",
											bean.getResults().getUser().getPid());
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putStringNow(
											"nickname",
											bean.getResults().getUser().getNickname());
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putStringNow(
											"user_id",
											bean.getResults().getUser().getUser_id());
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putStringNow(
											"invite_code",
											bean.getResults().getUser().getInvite_code());
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putIntNow(
											"is_proxy",
											bean.getResults().getUser().getIs_proxy());
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putStringNow(
											"invite_url",
											bean.getResults().getUser().getInvite_url());
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putStringNow(
											"phone",
											bean.getResults().getUser().getPhone());
									PreferenceStore.getSingleInstance(RegisterActivity.this.getApplicationContext()).putStringNow(
											"user_role",
											bean.getResults().getUser().getUser_role());
									Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
									// Posted only after all eight preference writes, so
									// subscribers run after the new user's fields are in place.
									BusProvider.getBus().post(new BooleanState(true));
									// Clears the application-wide expiry flag so the new session
									// is not marked as expired.
									ZerbaApplication.loggedOutOnExpiry = false;
									RegisterActivity.this.finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int code, String message) {
							loadingDialog.dismiss();
						}
					});
				}
			}
		});
		helpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://h5.app.example/app_h5/code_help?channel=tianbao";
				UrlRouter.openUrl(getActivity(), url);
			}
		});
	}
	private void initExtras(){
		
	}
	//获取签名
	private String buildSignature(){
		// Uppercased MD5 of APP_ID, the literal "mobile", the phone text and APP_SECRET
		// concatenated. It changes with the phone, so it is recomputed for each request.
		return Md5Utils.md5(APP_ID + "mobile" + phoneInput.getText().toString() + APP_SECRET).toUpperCase();
	}
	//倒计时
	private Handler countdownHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				if (msg.what == MSG_COUNTDOWN) {
					// The first tick arrives immediately, so the button shows 59 first, then
					// counts down once per 1000 ms; at 0 it re-enables about 59 seconds after the
					// tap.
					countdownSeconds -= 1;
					if (countdownSeconds == 0) {
						getCodeButton.setEnabled(true);
						getCodeButton.setText("获取验证码");
						getCodeButton.setBackgroundResource(R.drawable.bg_login_code_enable);
						getCodeButton.setTextColor(getResources().getColor(R.color.verify_code_enable) );
						countdownHandler.removeMessages(MSG_COUNTDOWN);
						countdownSeconds = 60;
					} else {
						getCodeButton.setText("剩余" + countdownSeconds + "秒");
						countdownHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning false lets the Handler's own handleMessage run too, which does nothing
			// here.
			return false;
		}
	});
	//手机号校验
	private static boolean isValidPhone(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return false;
		} else if (phone.matches("[1][1234567890]\\d{9}")) {
			return true;
		}
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending ticks are removed first, so no queued countdown step touches the views of a
		// destroyed screen.
		countdownHandler.removeCallbacksAndMessages(null);
		countdownHandler = null;
	}
	
}
