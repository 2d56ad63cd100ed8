/*
 * Shows the logged-in user's invite QR code and spaced invite code, and can save a screenshot of
 * the screen. onCreate reads the invite code and binds the views, then generateQrCode shows a
 * progress dialog and calls createQrCode. createQrCode builds the invite URL, renders the QR image
 * to a cache file on a TaskExecutor thread, and posts back through the shared handler to display
 * the file and hide the dialog. onDestroy nulls that handler, so a generation still running
 * afterwards returns without touching the views.
 */
package com.norvonix.partner.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.framework.async.TaskExecutor;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ImageStorage;
import com.norvonix.partner.util.QrCodeHelper;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.util.UrlEncoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;

public class QRCodeActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView qrCodeView;
	private TextView inviteCodeView;
	private View finishButton;
	private View saveButton;
	
	private String inviteCode;
	private ProgressDialog progressDialog;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Opens this screen only when ZerbaApplication reports a login; otherwise it starts
	 * LoginActivity.
	 */
	public static void start(Context context) {
		if (ZerbaApplication.isLoggedIn()) {
			Intent intent = new Intent();
			intent.setClass(context, QRCodeActivity.class);
			context.startActivity(intent);
		} else {
			LoginActivity.start(context);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);
		loadInviteCode();
		initViews();
		generateQrCode();
	}
	
	private void loadInviteCode() {
		inviteCode = ZerbaApplication.getInviteCode();
	}
	
	private void initViews() {
		qrCodeView = (ImageView) findViewById(R.id.weichatcard_qrcode);
		inviteCodeView = (TextView) findViewById(R.id.weichatcard_invtcode);
		finishButton = findViewById(R.id.weichatcard_finish);
		finishButton.setOnClickListener(this);
		saveButton = findViewById(R.id.weichatcard_save);
		saveButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		// Nulled after clearing so that createQrCode's background task sees no handler and drops
		// its result instead of posting to a destroyed screen.
		handler = null;
		hideProgress();
	}
	
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在生成二维码...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}
	
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulled so the next showProgress builds a new dialog.
			progressDialog = null;
		}
	}
	
	private void generateQrCode() {
		// Without an invite code nothing is generated and the progress dialog never appears.
		if (inviteCode != null) {
			showProgress();
			final String img = "";
			if (TextUtils.isEmpty(img)) {
				createQrCode(null);
			} else {
				Glide.with(getApplicationContext())
				.load(R.drawable.ic_av)
				.asBitmap()
				.into(new SimpleTarget<Bitmap>() {
		            @Override
		            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
		            	createQrCode(bitmap);
		            }
		            
		            @Override
		            public void onLoadFailed(Exception e, Drawable errorDrawable) {
		                super.onLoadFailed(e, errorDrawable);
		                createQrCode(null);
		            }
		        });
			}

			StringBuilder sb = new StringBuilder("");
			// Puts a space after every character, so "AB12" displays as "A B 1 2 " with a trailing
			// space.
			for (int i=0; i<inviteCode.length(); i++) {
				sb.append(inviteCode.charAt(i)).append(" ");
			}
			inviteCodeView.setText(sb);
		}
	}
	
	private void createQrCode(final Bitmap logo) {
		TaskExecutor.getInstance().execute(new Runnable(){
			@Override
			public void run() {
				Bitmap bitmap;
				if (null == logo) {
					// No logo was passed, so the ic_av drawable is decoded and passed as the logo
					// instead.
					bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_av);
				} else {
					bitmap = logo;
				}
				int size = DisplayUtils.dp2px(getApplicationContext(), 300.0F);
				// The file name carries the current user id, so different users get separate files
				// in the external cache.
				final String path = getBaseContext().getExternalCacheDir().toString() + File.separator + "qr_code_" + ZerbaApplication.getCurrentUserId() + ".jpg";
				final String inviteUrl = buildInviteUrl(ZerbaApplication.getInviteUrl());
				final boolean generated = QrCodeHelper.getInstance(getBaseContext()).generateQrCode(inviteUrl, size, size, bitmap, path);
				// Read once into a local so the null check and the post use the same reference
				// even if onDestroy clears the field in between.
				final Handler uiHandler = handler;
				// 页面已销毁
				if (uiHandler == null) {
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (generated) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// RGB_565 stores two bytes per pixel instead of four, halving the
							// decoded bitmap's memory.
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inPurgeable = true;
							options.inInputShareable = true;
							qrCodeView.setImageBitmap(BitmapFactory.decodeFile(path, options));
						}
						hideProgress();
					}});
			}});
	}
	
	/**
	 * 保存分享图片
	 */
	private void saveShareImage(){
		//截图
		ToastManager.getInstance().showMessage(this, "开始保存");
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// Copies the top-left, screen-sized region out of the drawing cache before the cache is
		// destroyed on the next line.
		Bitmap shotBitmap = Bitmap.createBitmap(view.getDrawingCache(), 0, 0, DisplayUtils.screenWidth, DisplayUtils.screenHeight);
		view.destroyDrawingCache();
		
		//保存
		ImageStorage.saveBitmap(QRCodeActivity.this, shotBitmap, ImageStorage.SAVE_DIR, "WeiChatQRCode.png", true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weichatcard_finish:
			finish();
			break;
		case R.id.weichatcard_save:
			saveShareImage();
			break;
		default:
			break;
		}
	}
	
	private String buildInviteUrl(String content) {
		String inviteName = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("nickname", "");
		String code = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("invite_code", "");
		// Joins with & when the URL already has a query, otherwise with ?; for example, "page?a=1"
		// becomes "page?a=1&invite_code=...". The nickname is URL-encoded, while the invite code
		// from preferences is appended as stored.
		return content + (content.contains("?") ? "&" : "?") +
				"invite_code=" + code + "&invite_name=" + UrlEncoder.encode(inviteName) + "&channel=tianbao";
	}
}
