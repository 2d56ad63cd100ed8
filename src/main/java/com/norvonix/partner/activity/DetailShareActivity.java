/*
 * Shows an editable share text and a grid of selectable images for one deal, then builds a poster
 * bitmap and hands the images and text to a share target. onCreate reads a ShareDialogBean from
 * the "bean" intent extra, binds the views and fills the editor and image grid; checkedBitmaps is
 * passed to ShareUtils.loadShareImages and is read again when sharing. The share button branches
 * on shareBean.platform: "weixin_circle" fills one poster layout and calls
 * ShareUtils.shareToWeixinCircle, while the other values fill a second poster and then either
 * start a multi-image send intent aimed at a fixed component or run a ShareAction. QR code
 * generation runs on TaskExecutor, and its result is posted through ZerbaApplication.handler
 * before the poster is captured. getShareText puts deal_tpwd in place of the link token whenever
 * text is copied or shared.
 */
package com.norvonix.partner.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.common.view.FlowLayout;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.CheckBitmap;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.dialog.ShareCopyDialog;
import com.norvonix.partner.framework.async.TaskExecutor;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.framework.image.target.ImageCallback;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.ClipboardHelper;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ImageStorage;
import com.norvonix.partner.util.QrCodeHelper;
import com.norvonix.partner.util.ShareUtils;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.view.CheckImageView;
import com.norvonix.partner.view.LoadingDialog;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A single click listener serves the back, copy and share buttons and dispatches on the view id.
 */
public class DetailShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set once in readIntentBean. Every later method dereferences it without a null check, so the
     * activity needs a ShareDialogBean under the "bean" extra.
     */
    private ShareDialogBean shareBean;
    private EditText descEdit;
    private ImageView backButton;
    private TextView copyButton, shareButton;
    private LinearLayout noDataLayout;
    private FlowLayout imageContainer;
    private TextView selectedCountView;
    private LoadingDialog loadingDialog;

    /**
     * The four tuwen views are assigned only in the default share branch and are read from that
     * branch's image callback and posted runnable.
     */
    private ImageView tuwenQrView;
    private CircleImageView tuwenIconView;
    private ImageView tuwenImageView;
    private LinearLayout tuwenLayout;

    /**
     * Holds one entry per share image. Each entry's checkBoxImg state drives the selection counter
     * and decides what ShareUtils.selectedBitmaps returns.
     */
    private List<CheckBitmap> checkedBitmaps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_share);
        // Order matters: setupContent dereferences shareBean and writes into views, so both
        // readIntentBean and initViews must run first.
        readIntentBean();
        initViews();
        setupContent();
    }

    private void readIntentBean() {
        shareBean = (ShareDialogBean) getIntent().getSerializableExtra("bean");
    }

    private void initViews() {
        descEdit = (EditText) findViewById(R.id.detail_share_edt);

        backButton = (ImageView) findViewById(R.id.detail_share_back);
        copyButton = (TextView) findViewById(R.id.copy);
        noDataLayout = (LinearLayout) findViewById(R.id.detail_share_nodata);
        shareButton = (TextView) findViewById(R.id.detail_share_share);
        loadingDialog = new LoadingDialog(getContext());
        selectedCountView = (TextView) findViewById(R.id.detail_share_choosednum);
        imageContainer = (FlowLayout) findViewById(R.id.detail_share_imgcontainer);

        backButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        noDataLayout.setVisibility(View.GONE);
    }

    private void setupContent() {
        // For "weixin_circle" the counter starts at the number of image URLs, and true is passed
        // as the last argument to loadShareImages. Every other platform starts the counter at 1.
        if (shareBean.platform.equals("weixin_circle")) {
            selectedCountView.setText(String.valueOf(shareBean.imgUrl.size()));
        } else {
            selectedCountView.setText(String.valueOf(1));
        }

        // The fallback text is written back into the bean, not only into the editor. Later reads
        // of deal_desc, such as the poster description in the default share branch, therefore see
        // the title followed by the placeholder.
        if (TextUtils.isEmpty(shareBean.deal_desc)) {
            shareBean.deal_desc = shareBean.deal_title + "\n｛分享渠道后自动生成链接与口令｝";
        }

        // The editor shows the placeholder in place of %tpwd%, and getShareText later swaps the
        // placeholder for deal_tpwd. For example, "Buy %tpwd%" is shown as "Buy " plus the
        // placeholder and shared as "Buy " plus deal_tpwd.
        if (shareBean.deal_desc.contains("%tpwd%")) {
            descEdit.setText(shareBean.deal_desc.replaceAll("%tpwd%", "｛分享渠道后自动生成链接与口令｝"));
        } else {
            descEdit.setText(shareBean.deal_desc);
        }

        ShareUtils.loadShareImages(imageContainer, shareBean.imgUrl, checkedBitmaps, new CheckImageView.OnCheckClickListener() {
            @Override
            public void onCheckClick() {
                // Recounts every checked entry on each click rather than adding or subtracting
                // one, so the counter always matches the checkbox states.
                int choosedNum = 0;
                for (int i = 0; i < checkedBitmaps.size(); i++) {
                    if (checkedBitmaps.get(i).checkBoxImg.isChecked()) {
                        choosedNum += 1;
                    }
                }
                selectedCountView.setText(String.valueOf(choosedNum));
            }
        }, shareBean.platform.equals("weixin_circle"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to UMShareAPI so that a ShareAction started from this activity (the
        // "weibo" case) can deliver its callback.
        UMShareAPI.get(getContext()).onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_share_back:
                finish();
                break;
            case R.id.copy:
                ClipboardHelper.copyText(this, getShareText());
                ToastManager.getInstance().showMessage(getContext(), "复制成功");
                break;
            case R.id.detail_share_share:
                switch (shareBean.platform) {
                    case "weixin_circle":
                        try {
                            loadingDialog.show();
                            loadingDialog.setMessage("加载中...");
                            // The list is final so the posted runnable can use it, and that
                            // runnable changes its contents later. The loading dialog is already
                            // showing here, so the early return has to dismiss it.
                            final List<Bitmap> bitmaps = ShareUtils.selectedBitmaps(this.checkedBitmaps);
                            if (bitmaps.size() <= 0) {
                                ToastManager.getInstance().showMessage(getContext(), "至少选择一张图片");
                                loadingDialog.dismiss();
                                return;
                            }


                            // This platform's poster views belong to the activity's own layout.
                            // They are filled here, and detail_img_all is captured once the QR
                            // code is in place.
                            final TextView titleView = (TextView) findViewById(R.id.detail_img_title);
                            final TextView priceView = (TextView) findViewById(R.id.detail_img_price);
                            final ImageView imageView = (ImageView) findViewById(R.id.detail_img_img);
                            final ImageView qrView = (ImageView) findViewById(R.id.detail_img_qrcode);
                            final LinearLayout layoutView = (LinearLayout)findViewById(R.id.detail_img_all);
                            ShareUtils.setViewSize(imageView, 60, 60);

                            titleView.setText(shareBean.deal_title);
                            priceView.setText("¥ " + shareBean.use_quan_price);
                            // The last selected bitmap becomes the poster picture. Later it is
                            // removed from the list and the captured poster is added at the end.
                            // With three images selected, the shared list holds the first two
                            // originals followed by the poster.
                            imageView.setImageBitmap(bitmaps.get(bitmaps.size() - 1));

                            TaskExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    final int qr_code_image_width = DisplayUtils.dp2px(getApplicationContext(), 90.0F);
                                    String userId = PreferenceStore.getInstance(ZerbaApplication.appContext).getString("user_id", "");
                                    // The file path is keyed only by user id, so an empty id gives
                                    // "qr_code_.jpg". The default branch uses the same path, so
                                    // each generation overwrites the last.
                                    final String qrCodeFile = getBaseContext().getExternalCacheDir().toString() + File.separator + "qr_code_" + userId + ".jpg";
                                    final boolean qrCodeSuccess = QrCodeHelper.getInstance(getBaseContext()).generateQrCode(shareBean.shareUrl, qr_code_image_width, qr_code_image_width, null, qrCodeFile);
                                    ZerbaApplication.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (qrCodeSuccess) {
                                                // The QR bitmap must be set before captureView runs;
                                                // otherwise the captured poster would lack the code.
                                                qrView.setImageBitmap(BitmapFactory.decodeFile(qrCodeFile, ShareUtils.createDecodeOptions()));
                                                bitmaps.remove(bitmaps.size() - 1);
                                                bitmaps.add(ShareUtils.captureView(layoutView));
                                                ShareUtils.shareToWeixinCircle(getContext(),loadingDialog,bitmaps,getShareText());
                                            } else {
                                                loadingDialog.dismiss();
                                                ToastManager.getInstance().showMessage(getContext(), "分享失败");
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            // This catch covers only the synchronous steps above. An exception
                            // thrown later inside the executor task or the posted runnable does
                            // not reach it.
                            e.printStackTrace();
                            if(loadingDialog!=null){
                                loadingDialog.dismiss();
                            }
                            ToastManager.getInstance().showMessage(getContext(), "分享失败" + e);
                        }
                        break;
                    default:
                        try {
                            // Unlike the "weixin_circle" branch, the selection is checked before
                            // the loading dialog is shown.
                            final List<Bitmap> bitmaps = ShareUtils.selectedBitmaps(this.checkedBitmaps);
                            if (bitmaps.size() <= 0) {
                                ToastManager.getInstance().showMessage(getContext(), "至少选择一张图片");
                                if(loadingDialog!=null){
                                    loadingDialog.dismiss();
                                }
                                return;
                            }

                            loadingDialog.show();
                            loadingDialog.setMessage("加载中...");
                            tuwenQrView = (ImageView) findViewById(R.id.share_dialog_tuwenqr_qr);
                            tuwenIconView = (CircleImageView) findViewById(R.id.share_dialog_tuwenqr_icon);
                            tuwenLayout = (LinearLayout)findViewById(R.id.share_dialog_tuwenqr_all);
                            tuwenImageView = (ImageView) findViewById(R.id.share_dialog_tuwenqr_img);
                            final TextView codeView = (TextView) findViewById(R.id.share_dialog_tuwenqr_code);
                            final TextView nameView = (TextView) findViewById(R.id.share_dialog_tuwenqr_name);
                            final TextView descView = (TextView) findViewById(R.id.share_dialog_tuwenqr_desc);
                            final TextView orgPriceView = (TextView) findViewById(R.id.share_dialog_tuwenqr_orgprice);
                            final TextView priceView = (TextView) findViewById(R.id.share_dialog_tuwenqr_price);
                            final TextView titleView = (TextView) findViewById(R.id.share_dialog_tuwenqr_title);

                            // A first, synchronous QR generation fills tuwenQrView straight away.
                            // If it fails, the view keeps whatever image it had, and the worker
                            // below generates the code again before the capture.
                            final int qr_code_image_width = DisplayUtils.dp2px(this, 90.0F);
                            final String userId = PreferenceStore.getInstance(ZerbaApplication.appContext).getString("user_id", "");
                            String qrCodeFile = getExternalCacheDir().toString() + File.separator + "qr_code_" + userId + ".jpg";
                            boolean qrCodeSuccess = QrCodeHelper.getInstance(this).generateQrCode(shareBean.shareUrl, qr_code_image_width, qr_code_image_width, null, qrCodeFile);
                            if (qrCodeSuccess) {
                                tuwenQrView.setImageBitmap(ShareUtils.decodeFile(qrCodeFile));
                            }
                            String nickname = ZerbaApplication.getNickname();

                            codeView.setText("天宝店主 " + ZerbaApplication.getInviteCode());
                            nameView.setText(nickname);
                            // The poster description is built from shareBean.deal_desc, not from
                            // the editor. Edits the user makes in the editor therefore change only
                            // the shared text, not the poster.
                            descView.setText(ShareUtils.fillTaobaoPassword(shareBean.deal_desc, shareBean.deal_tpwd));
                            priceView.setText("¥" + shareBean.use_quan_price);
                            // When zk_final_price is empty, orgPriceView is left with whatever
                            // text it already held.
                            if (!TextUtils.isEmpty(shareBean.zk_final_price)) {
                                orgPriceView.setText("在售价： ¥" + shareBean.zk_final_price);
                            }

                            titleView.setText(shareBean.deal_title);


                            // The rest of the share flow, including the worker task and the
                            // intent, starts only from this image-ready callback for the local
                            // R.drawable.ic_av resource.
                            ImageLoader2.getInstance().loadBitmap(this, R.drawable.ic_av, new ImageCallback<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    tuwenIconView.setImageBitmap(resource);
                                    // Only the last index matches, so this sets the final selected
                                    // bitmap; with one image selected that is index 0.
                                    for (int i = 0; i < bitmaps.size(); i++) {
                                        if (i == bitmaps.size() - 1) {
                                            tuwenImageView.setImageBitmap(bitmaps.get(i));
                                        }
                                    }

                                    TaskExecutor.getInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            final int qr_code_image_width = DisplayUtils.dp2px(getApplicationContext(), 90.0F);
                                            final String qrCodeFile = getBaseContext().getExternalCacheDir().toString() + File.separator + "qr_code_" + userId + ".jpg";
                                            // Regenerates the QR code into the same cache file on
                                            // the executor thread, then hands the success flag to
                                            // the posted runnable.
                                            final boolean qrCodeSuccess = QrCodeHelper.getInstance(getBaseContext()).generateQrCode(shareBean.shareUrl, qr_code_image_width, qr_code_image_width, null, qrCodeFile);

                                            ZerbaApplication.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (qrCodeSuccess) {
                                                        tuwenQrView.setImageBitmap(ShareUtils.decodeFile(qrCodeFile));
                                                        try {
                                                            Intent intent = new Intent();
                                                            ComponentName comp = null;
                                                            // "weixin" and "qq" each choose a target component
                                                            // and continue to the send intent below. "weibo"
                                                            // shares the captured layout through ShareAction and
                                                            // returns early. Any other value dismisses the
                                                            // dialog, shows a failure toast and returns.
                                                            switch (shareBean.platform) {
                                                                case "weixin":
                                                                    comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                                                                    break;
                                                                case "qq":
                                                                    comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                                                                    break;
                                                                case "weibo":
                                                                    new ShareAction(DetailShareActivity.this).withMedia(ShareUtils.toUMImage(tuwenLayout)).withText(getShareText())
                                                                            .setPlatform(SHARE_MEDIA.SINA).setCallback(ShareUtils.createShareListener(DetailShareActivity.this, shareBean.shareUrl, shareBean.platform)).share();
                                                                    ToastManager.getInstance().showMessage(getContext(), "已复制分享文案");
                                                                    if (loadingDialog != null) {
                                                                        loadingDialog.dismiss();
                                                                    }
                                                                    return;
                                                                default:
                                                                    if (loadingDialog != null) {
                                                                        loadingDialog.dismiss();
                                                                    }
                                                                    ToastManager.getInstance().showMessage(getContext(), "分享失败");
                                                                    return;
                                                            }

                                                            intent.setComponent(comp);
                                                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.setType("image/*");
                                                            ArrayList<Uri> uris = new ArrayList<Uri>();
                                                            // As in the "weixin_circle" branch, the last
                                                            // selected bitmap is swapped for the captured
                                                            // tuwenLayout poster, so the poster always comes
                                                            // last.
                                                            bitmaps.remove(bitmaps.size() - 1);
                                                            bitmaps.add(ShareUtils.captureView(tuwenLayout));
                                                            for (int i = 0; i < bitmaps.size(); i++) {
                                                                File appDir = new File(ImageStorage.SAVE_DIR);
                                                                if (!appDir.exists()) {
                                                                    appDir.mkdirs();
                                                                }

                                                                // File names depend only on the index, so each share
                                                                // reuses the same names. Three images are written as
                                                                // Banma_share_1.jpg, Banma_share_2.jpg and
                                                                // Banma_share_3.jpg, replacing the files from the
                                                                // previous share.
                                                                String fileName = "Banma_share_" + (i + 1) + ".jpg";
                                                                File file = new File(ImageStorage.SAVE_DIR, fileName);
                                                                if (file.exists()) {
                                                                    file.delete();
                                                                }
                                                                FileOutputStream fos = new FileOutputStream(file);


                                                                // PNG is lossless, so Bitmap.compress ignores the
                                                                // quality value of 90 for this format.
                                                                bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 90, fos);
                                                                fos.flush();
                                                                fos.close();
                                                                //通知系统进行扫描以保证立即生效
                                                                Uri imageUri;
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                                                                            file.getAbsolutePath(), fileName, null));
                                                                    uris.add(imageUri);
                                                                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                            imageUri));
                                                                } else {
                                                                    // Before N, a plain file URI is accepted by the
                                                                    // receiving app.
                                                                    imageUri = Uri.fromFile(file);
                                                                    uris.add(imageUri);
                                                                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                            imageUri));
                                                                }
                                                            }
                                                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                                            // The share text rides along as the "Kdescription"
                                                            // extra, produced by getShareText at the moment of
                                                            // sending.
                                                            intent.putExtra("Kdescription", getShareText());
                                                            getContext().startActivity(intent);
                                                            ToastManager.getInstance().showMessage(getContext(), "已复制分享文案");

                                                            if (loadingDialog != null) {
                                                                loadingDialog.dismiss();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            if (loadingDialog != null) {
                                                                loadingDialog.dismiss();
                                                            }
                                                            ToastManager.getInstance().showMessage(getContext(), "分享失败" + e);
                                                        }
                                                    } else {
                                                        loadingDialog.dismiss();
                                                        ToastManager.getInstance().showMessage(getContext(), "分享失败");
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            if(loadingDialog!=null){
                                loadingDialog.dismiss();
                            }
                            ToastManager.getInstance().showMessage(getContext(), "分享失败" + e);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Does nothing when the editor is empty. Otherwise it puts the substituted share text on the
     * clipboard through the older android.text.ClipboardManager, then opens ShareCopyDialog with
     * the same text and copyType.
     */
    public void copyText(final String copyType) {
        if (null == descEdit.getText() || TextUtils.isEmpty(descEdit.getText())) {
            return;
        }

        android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        assert clipboardManager != null;
        clipboardManager.setText(getShareText());

        ShareCopyDialog.showCopyDialog(getContext(), getShareText(), copyType);
    }

    /**
     * Empty editor text gives "". %tpwd% takes priority over the placeholder, and only one kind of
     * token is replaced. deal_tpwd is quoted, so a "$" or "\" in it is copied as it is. A null
     * deal_tpwd throws when a token is present.
     */
    private String getShareText() {
        if (null == descEdit.getText() || TextUtils.isEmpty(descEdit.getText())) {
            return "";
        }
        // Neither "%tpwd%" nor the full-width braces of the placeholder are regex metacharacters,
        // so replaceAll matches them literally. An editor text of "Deal X" followed by a newline
        // and the placeholder, with deal_tpwd "abc", becomes "Deal X" followed by a newline and
        // "abc".
        if (descEdit.getText().toString().contains("%tpwd%")) {
            return descEdit.getText().toString().replaceAll("%tpwd%", Matcher.quoteReplacement(shareBean.deal_tpwd));
        } else if (descEdit.getText().toString().contains("｛分享渠道后自动生成链接与口令｝")) {
            return descEdit.getText().toString().replaceAll("｛分享渠道后自动生成链接与口令｝", Matcher.quoteReplacement(shareBean.deal_tpwd));
        }

        return descEdit.getText().toString();
    }
}
