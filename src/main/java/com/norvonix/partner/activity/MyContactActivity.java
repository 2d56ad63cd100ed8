/*
 * Shows the user's contact card. onCreate binds the views, then loadContact fetches MY_CONTACT
 * asynchronously. On success it fills the QR image, the comment text and the tip text from the
 * response's results, with a loading dialog covering the request.
 */
package com.norvonix.partner.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.MyContact;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.view.LoadingDialog;

public class MyContactActivity extends BaseActivity {
	private ImageView qrCodeView;
	private TextView timeView,titleView;
	private LoadingDialog loadingDialog;
	private ImageView backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycontact);
		initViews();
		loadContact();
	}
	private void initViews() {
		qrCodeView = findViewById(R.id.qr);
		timeView = findViewById(R.id.time);
		titleView = findViewById(R.id.title);
		// Created here so that loadContact, which runs right after initViews, can show it.
		loadingDialog = new LoadingDialog(getActivity());
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void loadContact() {
		// Shown before enqueueing; both callbacks dismiss it, so any finished request closes it.
		loadingDialog.show();
		HttpClient.getInstance(getActivity())
				.get()
				.setUrl(ApiUrls.MY_CONTACT)
				.enqueue(new ResponseCallback<MyContact>() {
					@Override
					public void onSuccess(int code, MyContact model) {
						try {
							// Dismissed first so the dialog closes even if the response lacks
							// results and the lines below throw into the catch.
							loadingDialog.dismiss();
							ImageLoader2.getInstance().load(qrCodeView, model.getResults().getQr_code_pic());
							timeView.setText(model.getResults().getComment());
							titleView.setText(model.getResults().getTip());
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
