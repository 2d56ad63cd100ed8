/*
 * Shows a share card for one product: its title, its price after coupon, its first image and a QR
 * code of its share URL. Tapping save stores a screenshot of the card. The card data comes from a
 * serialized ShareDialogBean in the intent. The QR code is generated only after the product image
 * loads, on a TaskExecutor thread, and handler posts the result back to the main thread. The save
 * button works only once that QR code is in place.
 */
package com.norvonix.partner.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.framework.async.TaskExecutor;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.framework.image.target.ImageCallback;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ImageStorage;
import com.norvonix.partner.util.QrCodeHelper;
import com.norvonix.partner.util.ToastManager;
import com.bumptech.glide.request.animation.GlideAnimation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

//商品详情图、文分享
public class ShareDetailQRActivity extends BaseActivity{

    private ShareDialogBean shareBean;//分享信息bean
    private TextView titleView; //细节图文、底部商品名称
    private TextView priceView;  //细节图文、底部商品价格
    private ImageView productImage; //细节图文、商品图
    private ImageView qrCodeView;  //细节图文、二维码图
    private TextView saveButton;  //细节图文、保存按钮
    private LinearLayout allLayout;  //细节图文、点击保存

    /**
     * Used only to post runnables from the background QR task back onto the main thread; its
     * handleMessage adds nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_detailqr);
        // The bean is optional: without the "bean" extra, showDetail fills nothing and the card
        // stays as the layout defines it.
        if (getIntent().hasExtra("bean")) {
            shareBean = (ShareDialogBean) getIntent().getSerializableExtra("bean");
        }
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.detail_img_title);
        priceView = (TextView) findViewById(R.id.detail_img_price);
        productImage = (ImageView) findViewById(R.id.detail_img_img);
        qrCodeView = (ImageView) findViewById(R.id.detail_img_qrcode);
        saveButton = (TextView) findViewById(R.id.detail_img_save);
        allLayout = (LinearLayout) findViewById(R.id.detail_img_all);

        //调整大小
        productImage.getLayoutParams().height = DisplayUtils.screenWidth - DisplayUtils.scaleToPx(this, 60);
        // Makes the product image a square as wide as the screen minus scaleToPx(this, 60) on each
        // axis.
        productImage.getLayoutParams().width = DisplayUtils.screenWidth - DisplayUtils.scaleToPx(this, 60);

        findViewById(R.id.detail_img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showDetail();

    }

    @SuppressLint("SetTextI18n")
    private void showDetail() {
        if (shareBean != null) {
            titleView.setText(shareBean.deal_title);
            priceView.setText("¥ " + shareBean.use_quan_price);

            // Only the first image URL is used. With no URLs, no QR code is made and the save
            // button never gets a listener.
            if (shareBean.imgUrl != null && shareBean.imgUrl.size() > 0) {
                //商品图
                ImageLoader2.getInstance().loadBitmap(getContext(), shareBean.imgUrl.get(0), new ImageCallback<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        productImage.setImageBitmap(bitmap);
                        //二维码
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                int qrSizePx = DisplayUtils.dp2px(getApplicationContext(), 90);
                                // One file per user in the external cache dir, overwritten on
                                // every share; ShareTuWenQRActivity writes to the same name.
                                final String path = getBaseContext().getExternalCacheDir()
                                        .toString()+File.separator+"qr_code_"
                                        + ZerbaApplication.getCurrentUserId() + ".jpg";
                                final boolean qrGenerated = QrCodeHelper.getInstance(getBaseContext()).generateQrCode(shareBean.shareUrl, qrSizePx, qrSizePx, null, path);
                                // Views may only be touched on the main thread, so the decoded QR
                                // is applied through handler.
                                final Handler uiHandler = handler;
                                // 页面已销毁
                                if (uiHandler == null) {
                                    return;
                                }
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (qrGenerated) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // RGB_565 uses 2 bytes per pixel and no alpha, half of
                                            // ARGB_8888, which is enough for a black-and-white QR
                                            // code.
                                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                                            options.inPurgeable = true;
                                            options.inInputShareable = true;
                                            Bitmap bm = BitmapFactory.decodeFile(path, options);
                                            qrCodeView.setImageBitmap(bm);

                                            // Save becomes active only after a QR code is shown,
                                            // so a saved card always includes it.
                                            saveButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    saveImage();
                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        });
                    }

                    // On a failed product image load, no QR code is generated and the save button
                    // stays inactive.
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    }
                });

            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued posts so a late QR result does not update views after destroy.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }


    private void saveImage(){
        ToastManager.getInstance().showMessage(this, "开始保存");
        // Captures allLayout's drawing cache, so the saved PNG holds exactly what the card shows
        // on screen.
        allLayout.buildDrawingCache();
        Bitmap bm = allLayout.getDrawingCache();

        // Timestamp of month, day and hour, then colon-separated minutes and seconds, so saves of
        // the same product within one hour get different names.
        String time = new SimpleDateFormat("MMddHH:mm:ss").format(new Date(System.currentTimeMillis()));
        ImageStorage.saveBitmap(this,bm,ImageStorage.SAVE_DIR,"hema_detailqr_" + shareBean.num_iid + "_" + time  + ".png",true);
    }

}
