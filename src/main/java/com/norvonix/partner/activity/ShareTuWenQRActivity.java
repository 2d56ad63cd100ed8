/*
 * Builds a shareable image of a product with the user's invite code, nickname, avatar, a composed
 * description, prices, the product image and a QR code of the share URL. It saves that image as a
 * PNG, then closes on its own. onCreate reads the bean, binds views with a loading dialog showing,
 * and fills the text synchronously. It then starts two image loads, for the product and the
 * avatar. Each load marks its view "loaddone" and calls trySaveShareImage. Only the call that
 * finds both marked generates the final QR code in the background, snapshots the layout back on
 * the main thread, saves it, dismisses the dialog and finishes.
 */
package com.norvonix.partner.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.norvonix.partner.view.LoadingDialog;
import com.bumptech.glide.request.animation.GlideAnimation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

public class ShareTuWenQRActivity extends BaseActivity {
    private ShareDialogBean shareBean;//分享信息bean
    private TextView codeView;
    private TextView nameView;
    private TextView descView;
    private TextView priceView;
    private TextView origPriceView;
    private ImageView qrView;
    private ImageView image;

    private CircleImageView iconView;

    private LinearLayout layout;

    private TextView titleView;

    /**
     * Shown in initViews and dismissed by the runnable that trySaveShareImage posts, just before
     * the activity finishes, or at destroy if that runnable never ran.
     */
    private LoadingDialog loadingDialog;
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
        // The theme must be set before setContentView so the inflated layout picks it up.
        setTheme(R.style.ContentOverlayNoBackground);
        setContentView(R.layout.view_share_tuwenqr);
        readIntent();
        initViews();
        showContent();

    }

    private void readIntent() {
        // There is no null check; later steps read the bean's fields directly and need the "bean"
        // extra.
        shareBean = (ShareDialogBean) getIntent().getSerializableExtra("bean");
    }

    protected void initViews() {
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
        layout = (LinearLayout) findViewById(R.id.share_dialog_tuwenqr_all);
        image = (ImageView) findViewById(R.id.share_dialog_tuwenqr_img);
        iconView = (CircleImageView) findViewById(R.id.share_dialog_tuwenqr_icon);
        qrView = (ImageView) findViewById(R.id.share_dialog_tuwenqr_qr);

        codeView = (TextView) findViewById(R.id.share_dialog_tuwenqr_code);
        nameView = (TextView) findViewById(R.id.share_dialog_tuwenqr_name);
        descView = (TextView) findViewById(R.id.share_dialog_tuwenqr_desc);
        priceView = (TextView) findViewById(R.id.share_dialog_tuwenqr_price);
        origPriceView = (TextView) findViewById(R.id.share_dialog_tuwenqr_orgprice);
        titleView = (TextView) findViewById(R.id.share_dialog_tuwenqr_title);
    }

    @SuppressLint("SetTextI18n")
    protected void showContent() {
        try {
            // The "start saving" toast appears at once, before any image has loaded.
            ToastManager.getInstance().showMessage(getContext(), "开始保存");

            int qrSizePx = DisplayUtils.dp2px(this, 90);
            final String path = getExternalCacheDir().toString()+ File.separator+"qr_code_"
                    + ZerbaApplication.getCurrentUserId()+ ".jpg";

            // A first QR code is encoded here on the main thread into the qr_code_ file, so the
            // card shows one early; trySaveShareImage replaces it with a fresh one before the
            // snapshot.
            final boolean qrGenerated = QrCodeHelper.getInstance(this).generateQrCode(shareBean.shareUrl, qrSizePx,
                    qrSizePx, null, path);
            if (qrGenerated) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap bm = BitmapFactory.decodeFile(path, options);
                qrView.setImageBitmap(bm);

            }
            //加载APP二维码完成

             codeView.setText("天宝店主 " + ZerbaApplication.getInviteCode());
             nameView.setText(ZerbaApplication.getNickname());
            String desc;
            // An empty password becomes "", and an empty description becomes the title plus the
            // placeholder, so the replacements below always have text to use.
            if (TextUtils.isEmpty(shareBean.deal_tpwd)){
                 shareBean.deal_tpwd="";
            }
            if (TextUtils.isEmpty(shareBean.deal_desc)) {
                shareBean.deal_desc = shareBean.deal_title +"\n｛分享渠道后自动生成链接与口令｝";
            }
            // The password goes into "%tpwd%" if present, otherwise into the placeholder. Example:
            // an empty description, title "T" and empty password give "T\n" + placeholder, which
            // becomes "T\n".
            if (shareBean.deal_desc.contains("%tpwd%")) {
                desc = shareBean.deal_desc.replaceAll("%tpwd%", Matcher.quoteReplacement(shareBean.deal_tpwd));
            } else if (shareBean.deal_desc.contains("｛分享渠道后自动生成链接与口令｝")) {
                desc = shareBean.deal_desc.replaceAll("｛分享渠道后自动生成链接与口令｝", Matcher.quoteReplacement(shareBean.deal_tpwd));
            }else {
                desc=shareBean.deal_desc;
            }
            // Everything from the first "【" onward is cut off, e.g. "好物推荐【下单链接】" becomes "好物推荐".
            if (desc.contains("【")){
                desc = desc.substring(0,desc.indexOf("【"));
            }
            descView.setText(desc);
            priceView.setText("¥" + shareBean.use_quan_price);
            // Without zk_final_price, the original-price view keeps whatever text the layout gives
            // it.
            if (!TextUtils.isEmpty(shareBean.zk_final_price)) {
                origPriceView.setText("在售价： ¥" + shareBean.zk_final_price);
            }

            titleView.setText(shareBean.deal_title);

            // Success and failure both mark the image "loaddone", so a failed product image still
            // lets the save go ahead with an empty image view.
            ImageLoader2.getInstance().loadBitmap(this, shareBean.imgUrl.get(0), new ImageCallback<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    image.setImageBitmap(bitmap);
                    image.setTag("loaddone");

                    trySaveShareImage();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {

                    super.onLoadFailed(e, errorDrawable);
                    image.setTag("loaddone");
                    trySaveShareImage();
                }
            });

            // With no avatar URL, the default icon is set and marked at once; this
            // trySaveShareImage call returns early unless the product image is already done.
            if (TextUtils.isEmpty(ZerbaApplication.getAvatarUrl())){
                iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_av));
                iconView.setTag("loaddone");
                trySaveShareImage();
            }else{
                ImageLoader2.getInstance().loadBitmap(this, ZerbaApplication.getAvatarUrl(), new ImageCallback<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        iconView.setImageBitmap(bitmap);
                        iconView.setTag("loaddone");
                        trySaveShareImage();
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_av));
                        iconView.setTag("loaddone");
                        trySaveShareImage();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Saves the share image once both the avatar and the product image have finished loading
    private void trySaveShareImage(){
        // The == checks work because both the tag and this comparison use the same interned
        // "loaddone" literal. The second of the two load callbacks to finish passes both checks
        // and starts the save.
        if (iconView.getTag() != null && iconView.getTag() == "loaddone") {
            if (image.getTag() != null && image.getTag() == "loaddone") {

                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        int qrSizePx = DisplayUtils.dp2px(getApplicationContext(), 90);
                        // A separate per-user cache file from the qr_code_ one written in
                        // showContent.
                        final String qrPath = getBaseContext().getExternalCacheDir()
                                .toString()+File.separator+"sharetuwen_"
                                + ZerbaApplication.getCurrentUserId() + ".jpg";
                        final boolean qrGenerated = QrCodeHelper.getInstance(getBaseContext()).generateQrCode(shareBean.shareUrl, qrSizePx,
                                qrSizePx, null, qrPath);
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
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    options.inPurgeable = true;
                                    options.inInputShareable = true;
                                    Bitmap bm = BitmapFactory.decodeFile(qrPath, options);
                                    qrView.setImageBitmap(bm);

                                    // Snapshots the whole card after the fresh QR code is in
                                    // place, so the saved PNG includes it.
                                    layout.buildDrawingCache();
                                    Bitmap cardBitmap = layout.getDrawingCache();
                                    String  time = new SimpleDateFormat("MMddHH:mm:ss").format(new Date(System.currentTimeMillis()));
                                    ImageStorage.saveBitmap(getBaseContext(),cardBitmap,ImageStorage.SAVE_DIR,"shopapp_tuwenqr_" + shareBean.num_iid + "_" + time + ".png",true);
                                }

                                // Runs whether or not QR generation succeeded, so the activity
                                // always closes, with or without saving a file.
                                loadingDialog.dismiss();
                                close();

                            }
                        });
                    }
                });


            }
        }
    }

    private void close(){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears queued posts so the save runnable cannot run after destroy.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        loadingDialog.dismiss();
    }
}
