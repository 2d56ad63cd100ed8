/*
 * Helpers for the share screens. They open the share dialog, or the login screen, and fill text
 * templates with price, title, username and password values. They also load selectable thumbnails
 * into a FlowLayout and hand shares to an Umeng listener or to an explicit multi-image send
 * intent. Images flow from loadShareImages into a CheckBitmap list; selectedBitmaps picks the
 * checked ones, and shareToWeixinCircle writes those to files and sends their URIs.
 */
package com.norvonix.partner.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.norvonix.common.view.FlowLayout;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.activity.DetailShareActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.bean.CheckBitmap;
import com.norvonix.partner.bean.ShareBean;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.dialog.ShareCopyDialog;
import com.norvonix.partner.dialog.ShareDialog;
import com.norvonix.partner.framework.async.TaskExecutor;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.framework.image.target.ImageCallback;
import com.norvonix.partner.view.CheckImageView;
import com.norvonix.partner.view.LoadingDialog;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ShareUtils {

    /**
     * Shows the login screen instead of the dialog when no user is logged in. shareBean.type must
     * be non-null; only the "detail" type copies deal fields into the dialog bean, and other types
     * pass the type alone.
     */
    public static void openShareDialog(Activity activity, ShareBean shareBean) {
        if (!ZerbaApplication.isLoggedIn()) {
            LoginActivity.start(activity);
        } else {
            ShareDialogBean dialogBean = new ShareDialogBean();
            dialogBean.type = shareBean.type;
            if (shareBean.type.equals("detail")) {
                dialogBean.use_quan_price = shareBean.dealBean.use_quan_price;
                dialogBean.imgUrl = shareBean.dealBean.getSmall_images();
                dialogBean.num_iid = String.valueOf(shareBean.dealBean.getNum_iid());
                dialogBean.deal_title = shareBean.dealBean.getTitle();
                dialogBean.zk_final_price = shareBean.dealBean.getZk_final_price();
                dialogBean.deal_desc = shareBean.dealBean.material_desc;
                dialogBean.zhuan_price = shareBean.dealBean.zhuan_price;
            }
            ShareDialog dialog = new ShareDialog(activity, dialogBean);
            dialog.show();
        }
    }

    /**
     * src must be non-null. Every occurrence is replaced, not only the first: "%price% / %price%"
     * with price 9.9 gives "9.9 / 9.9".
     */
    public static String fillPriceTemplate(String src, String price, String title) {
        if (TextUtils.isEmpty(price)) {
            price = "--";
        }

        if (TextUtils.isEmpty(title)) {
            title = "--";
        }

        // The values are quoted, so a "$" or "\" in price or title is kept as it is. Empty values
        // become "--" first.
        if (src.contains("%price%")) {
            src = src.replaceAll("%price%", Matcher.quoteReplacement(price));
        }

        if (src.contains("%title%")) {
            src = src.replaceAll("%title%", Matcher.quoteReplacement(title));
        }
        return src;
    }

    /**
     * Follows the same rules as fillPriceTemplate for the single %usernike% placeholder, so "Hi
     * %usernike%" with an empty username becomes "Hi --".
     */
    public static String fillUsernameTemplate(String src, String username) {
        if (TextUtils.isEmpty(username)) {
            username = "--";
        }

        if (src.contains("%usernike%")) {
            src = src.replaceAll("%usernike%", Matcher.quoteReplacement(username));
        }
        return src;
    }

    /**
     * Adds one check image per URL, each imageSize x imageSize with a right and bottom margin of
     * 10dp. With a 1080px screen at density 3, imageSize = (1080 - 150) / 4 = 232. Only the first
     * image gets a checkbox unless allCheckBox is true.
     */
    public static void loadShareImages(final FlowLayout flowLayout, final List<String> images,
                                       final List<CheckBitmap> bitmaps, final CheckImageView.OnCheckClickListener onCheckClickListener,
                                       final boolean allCheckBox) {
        final int margin = DisplayUtils.dpToPx(flowLayout.getContext(), 10);
        final int imageSize = (DisplayUtils.screenWidth - DisplayUtils.dpToPxCeil(flowLayout.getContext(), 50)) / 4;
        for (int i = 0; i < images.size(); i++) {
            // index is copied into a final local so the asynchronous callback writes to the entry
            // added in this pass. It matches that entry only if bitmaps was empty when the method
            // was called.
            final int index = i;
            final CheckImageView checkImageView = new CheckImageView(flowLayout.getContext(), onCheckClickListener);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(imageSize, imageSize);
            layoutParams.setMargins(0, 0, margin, margin);
            checkImageView.setLayoutParams(layoutParams);
            if (index == 0 || allCheckBox) {
                checkImageView.showCheckBox();
            }
            // The entry is added before loading starts, so bitmaps keeps the order of images. Its
            // bitmap stays null until the load succeeds, and a failed load leaves it null.
            CheckBitmap checkBitmap = new CheckBitmap();
            checkBitmap.bitmap = null;
            checkBitmap.checkBoxImg = checkImageView;
            bitmaps.add(checkBitmap);
            ImageLoader2.getInstance().loadBitmap(flowLayout.getContext(), images.get(i), new ImageCallback<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    bitmaps.get(index).bitmap = resource;
                    checkImageView.setImageBitmap(resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {

                }
            });
            flowLayout.addView(checkImageView);
        }
    }

    /**
     * Both sizes are the screen width minus a dp amount: margin sets the height and maxMargin sets
     * the width. At density 3 on a 1080px screen, margin 20 gives a height of 1080 - 60 = 1020.
     */
    public static void setViewSize(View view, int margin, int maxMargin) {
        view.getLayoutParams().height = DisplayUtils.screenWidth - DisplayUtils.dpToPx(view.getContext(), margin);
        view.getLayoutParams().width = DisplayUtils.screenWidth - DisplayUtils.dpToPx(view.getContext(), maxMargin);
    }

    /**
     * RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888, so
     * transparent areas of a decoded image lose their transparency.
     */
    public static BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path, createDecodeOptions());
    }

    /**
     * Builds the listener for one share. For the "weixin" and "qq" types, every outcome first asks
     * the activity to copy its text for that type. Success and failure then also put text on the
     * clipboard with a toast saying which it was, while cancel only shows a toast.
     */
    public static UMShareListener createShareListener(final DetailShareActivity activity, final String text, final String type) {
        return new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                if (type.equals("weixin")) {
                    activity.copyText(ShareCopyDialog.WEIXIN_COPY_TYPE);
                } else if (type.equals("qq")) {
                    activity.copyText(ShareCopyDialog.QQ_COPY_TYPE);
                }
                ClipboardHelper.copyTextWithToast(activity, text, "分享成功，已复制分享链接");
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable throwable) {
                if (type.equals("weixin")) {
                    activity.copyText(ShareCopyDialog.WEIXIN_COPY_TYPE);
                } else if (type.equals("qq")) {
                    activity.copyText(ShareCopyDialog.QQ_COPY_TYPE);
                }
                ClipboardHelper.copyTextWithToast(activity, text, "分享失败，已复制分享链接");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                if (type.equals("weixin")) {
                    activity.copyText(ShareCopyDialog.WEIXIN_COPY_TYPE);
                } else if (type.equals("qq")) {
                    activity.copyText(ShareCopyDialog.QQ_COPY_TYPE);
                }
                ToastManager.getInstance().showMessage(activity, "取消分享");
            }
        };
    }

    /**
     * Maps channel names to Umeng platforms. "weibo" maps to SINA, any unknown name falls back to
     * MORE, and a null name throws NullPointerException from the string switch.
     */
    public static SHARE_MEDIA toShareMedia(String name) {
        switch (name) {
            case "weixin":
                return SHARE_MEDIA.WEIXIN;
            case "weixin_circle":
                return SHARE_MEDIA.WEIXIN_CIRCLE;
            case "qq":
                return SHARE_MEDIA.QQ;
            case "qzone":
                return SHARE_MEDIA.QZONE;
            case "weibo":
                return SHARE_MEDIA.SINA;
            default:
                return SHARE_MEDIA.MORE;
        }
    }

    /**
     * buildDrawingCache runs first so that getDrawingCache returns a rendering of the view as it
     * is now.
     */
    public static Bitmap captureView(View view) {
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    public static UMImage toUMImage(View view) {
        return new UMImage(view.getContext(), captureView(view));
    }

    /**
     * Shows the loading dialog on the caller's thread, then writes the files and launches the
     * intent on TaskExecutor. The dialog is dismissed both after success and on any exception.
     */
    public static void shareToWeixinCircle(final Context context, final LoadingDialog loadingDialog, final List<Bitmap> bitmaps, final String desc) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        //  分享朋友圈
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {//分享多图
                    Intent shareIntent = new Intent();
                    // The intent targets one fixed activity by component name with
                    // ACTION_SEND_MULTIPLE, so all images go out in one send. If that activity is
                    // absent, startActivity throws and the catch below dismisses the dialog.
                    ComponentName component = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    shareIntent.setComponent(component);
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("image/*");
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    for (int i = 0; i < bitmaps.size(); i++) {
                        File saveDir = new File(ImageStorage.SAVE_DIR);
                        if (!saveDir.exists()) {
                            saveDir.mkdirs();
                        }
                        // File names depend only on position, so each call overwrites the files
                        // from the previous call: three bitmaps give files ending in _1.jpg,
                        // _2.jpg and _3.jpg.
                        String fileName = "banma_weixin_circle_" + (i + 1) + ".jpg";
                        File imageFile = new File(ImageStorage.SAVE_DIR, fileName);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        FileOutputStream out = new FileOutputStream(imageFile);
                        bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), imageFile.getAbsolutePath(), fileName, null));
                            uriList.add(uri);
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        } else {
                            Uri uri = Uri.fromFile(imageFile);
                            uriList.add(uri);
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        }

                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    // desc is sent under the custom "Kdescription" key rather than a standard
                    // extra.
                    shareIntent.putExtra("Kdescription", desc);
                    context.startActivity(shareIntent);

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * %tpwd% takes priority, and the bracketed placeholder is replaced only when %tpwd% is absent.
     * Then everything from the first 【 onward is dropped and all newlines are removed:
     * "Buy\n%tpwd%【note】" with password P becomes "Buy\nP", then "BuyP". A 【 inside the password
     * also cuts the text there.
     */
    public static String fillTaobaoPassword(String template, String taobaoPassword) {
        if (template.contains("%tpwd%")) {
            template = template.replaceAll("%tpwd%", Matcher.quoteReplacement(taobaoPassword));
        } else if (template.contains("｛分享渠道后自动生成链接与口令｝")) {
            template = template.replaceAll("｛分享渠道后自动生成链接与口令｝", Matcher.quoteReplacement(taobaoPassword));
        }
        if (template.contains("【")) {
            template = template.substring(0, template.indexOf("【"));
        }
        if (template.contains("\n")) {
            template = template.replaceAll("\n", "");
        }
        return template;
    }

    public static void noop() {
    }

    /**
     * Returns the checked entries' bitmaps in list order; an entry that is checked before its
     * image has loaded contributes null.
     */
    public static List<Bitmap> selectedBitmaps(List<CheckBitmap> checkBitmaps) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < checkBitmaps.size(); i++) {
            if (checkBitmaps.get(i).checkBoxImg.isChecked()) {
                bitmaps.add(checkBitmaps.get(i).bitmap);
            }
        }
        return bitmaps;
    }
}
