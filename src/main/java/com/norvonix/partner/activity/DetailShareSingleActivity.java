/*
 * Shows an editable share text and a swipeable set of share cards for one deal, then shares the
 * current card image plus the text to the platform named in the bean. onCreate reads the
 * ShareDialogBean from the intent, binds views and builds one DropDownMultiPagerItem per image
 * URL. Those items go into DropDownPagerAdapter. The edit box shows a readable placeholder instead
 * of the raw "%tpwd%" token. getShareText swaps the deal_tpwd value back in whenever text is
 * copied or shared. share always copies that text to the clipboard first, then may show a copy
 * dialog and start a ShareAction whose result reaches shareListener.
 */
package com.norvonix.partner.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.dialog.ShareCopyDialog;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.util.ClipboardHelper;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.QrCodeHelper;
import com.norvonix.partner.util.ShareUtils;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.view.dropDownMultiPager.MultiViewPager;
import com.norvonix.partner.view.dropDownMultiPager.transformer.DropDownPageTransformer;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class DetailShareSingleActivity extends BaseActivity implements View.OnClickListener {

    private EditText shareEdit;
    private ImageView backButton;
    private TextView titleView;
    private TextView submitButton;
    private TextView copyButton;
    private MultiViewPager pager;
    /**
     * One card per entry of shareBean.imgUrl, kept for the activity's lifetime; list index equals
     * pager position, which share relies on to pick the card to render.
     */
    private ArrayList<DropDownMultiPagerItem> pagerItems;
    private DropDownPagerAdapter pagerAdapter;
    private ShareDialogBean shareBean;

    /**
     * Order matters: the layout must be set before bindViews, and loadBean must run before
     * initContent, which dereferences shareBean right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_share_single);
        loadBean();
        bindViews();
        bindListeners();
        initContent();
    }

    private void loadBean() {
        // Precondition: the starting intent must carry a ShareDialogBean under "bean"; otherwise
        // shareBean is null and initContent fails.
        shareBean = (ShareDialogBean) getIntent().getSerializableExtra("bean");
    }

    private void bindViews() {
        shareEdit = (EditText) findViewById(R.id.share_edt);
        backButton = (ImageView) findViewById(R.id.back);
        pager = (MultiViewPager) findViewById(R.id.pager);
        titleView = (TextView) findViewById(R.id.share_title);
        submitButton = (TextView) findViewById(R.id.share_submit);
        copyButton = (TextView) findViewById(R.id.copy);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
    }

    private void initContent() {
        // The raw token is hidden behind a readable placeholder for editing; getShareText later
        // turns either form back into deal_tpwd.
        if (shareBean.deal_desc.contains("%tpwd%")) {
            shareEdit.setText(shareBean.deal_desc.replaceAll("%tpwd%", "｛分享渠道后自动生成链接与口令｝"));
        } else {
            shareEdit.setText(shareBean.deal_desc);
        }
        // Only the title changes per platform; an unknown platform falls to the generic title here
        // and to the failure toast in share.
        switch (shareBean.platform) {
            case "weixin_circle":
                titleView.setText("分享");
                break;
            case "weixin":
                titleView.setText("分享到微信好友");
                break;
            case "qq":
                titleView.setText("分享到QQ好友");
                break;
            case "weibo":
                titleView.setText("分享到微博");
                break;
            default:
                titleView.setText("分享");
                break;
        }
        pagerItems = new ArrayList<>();
        // Every card is built eagerly, so each one renders its QR code and starts its image loads
        // now rather than when swiped to; an empty imgUrl list leaves the pager with no pages.
        for (int i = 0; i < shareBean.imgUrl.size(); i++) {
            DropDownMultiPagerItem item = new DropDownMultiPagerItem(getActivity(), shareBean, i);
            pagerItems.add(item);
        }
        // Passing true asks the pager to draw pages in reverse order, so later pages are drawn
        // beneath earlier ones while the transformer runs.
        pager.setPageTransformer(true, new DropDownPageTransformer());
        pagerAdapter = new DropDownPagerAdapter(pagerItems);
        pager.setAdapter(pagerAdapter);
        pager.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.share_submit:
                share();
                break;
            case R.id.copy:
                // Copies the resolved text, not the edit box contents, so the placeholder never
                // reaches the clipboard; an empty box copies an empty string and still shows the
                // success toast.
                ClipboardHelper.copyText(this, getShareText());
                ToastManager.getInstance().showMessage(getActivity(), "复制成功");
                break;
        }
    }

    private void share() {
        try {
            // Done before the platform switch, so every branch, including those that open no
            // dialog, leaves the share text on the clipboard.
            ClipboardHelper.copyText(this, getShareText());

            switch (shareBean.platform) {
                case "weixin_circle":
                    break;
                case "weixin":
                    // The copy dialog is shown before the share is launched, and only when the
                    // edit box is not empty, as shareVia checks.
                    shareVia(ShareCopyDialog.WEIXIN_COPY_TYPE);
                    // The image is the shareLayout of the card currently shown, converted by
                    // ShareUtils.toUMImage; with no cards, get(0) throws and the catch below
                    // absorbs it.
                    new ShareAction(this).withMedia(ShareUtils.toUMImage(pagerItems.get(pager.getCurrentItem()).getShareView()))
                            .withText(getShareText())
                            .setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).share();
                    break;
                case "qq":
                    shareVia(ShareCopyDialog.QQ_COPY_TYPE);
                    new ShareAction(this).withMedia(ShareUtils.toUMImage(pagerItems.get(pager.getCurrentItem()).getShareView()))
                            .withText(getShareText())
                            .setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).share();
                    break;
                case "weibo":
                    new ShareAction(this).withMedia(ShareUtils.toUMImage(pagerItems.get(pager.getCurrentItem()).getShareView()))
                            .withText(getShareText())
                            .setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).share();
                    break;
                default:
                    // Reached for any platform value not matched above; the text has still been
                    // copied.
                    ToastManager.getInstance().showMessage(getActivity(), "分享失败");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareVia(String type) {
        // Guards against showing the copy dialog with an empty text; getShareText would return ""
        // in that case.
        if (shareEdit.getText() != null && !TextUtils.isEmpty(shareEdit.getText())) {
            ShareCopyDialog.showCopyDialog(getActivity(), getShareText(), type);
        }
    }

    /**
     * Resolves the edit box text for sharing and returns "" when it is empty. For example, with
     * deal_desc "Buy %tpwd%", the box shows "Buy " plus the placeholder, and this method returns
     * "Buy " plus deal_tpwd. The raw token is checked first, so text that holds both forms gets
     * only the token replaced.
     */
    private String getShareText() {
        String shareText = "";
        if (shareEdit.getText() != null && !TextUtils.isEmpty(shareEdit.getText())) {
            if (shareEdit.getText().toString().contains("%tpwd%")) {
                shareText = shareEdit.getText().toString().replaceAll("%tpwd%", Matcher.quoteReplacement(shareBean.deal_tpwd));
            } else if (shareEdit.getText().toString().contains("｛分享渠道后自动生成链接与口令｝")) {
                shareText = shareEdit.getText().toString().replaceAll("｛分享渠道后自动生成链接与口令｝", Matcher.quoteReplacement(shareBean.deal_tpwd));
            } else {
                shareText = shareEdit.getText().toString();
            }
        }
        return shareText;
    }

    /**
     * A single share card: a QR code for bean.shareUrl, the user's avatar, nickname and invite
     * code, the deal's text and prices, and the product image at the given index. Its shareLayout
     * is what gets shared.
     */
    public class DropDownMultiPagerItem extends LinearLayout {
        private ImageView qrImage;
        private CircleImageView iconImage;
        private LinearLayout shareLayout;
        private ImageView productImage;

        @SuppressLint("SetTextI18n")
        public DropDownMultiPagerItem(Context context, ShareDialogBean bean, int index) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.item_detail_share_single, this);
            qrImage = (ImageView) findViewById(R.id.share_dialog_tuwenqr_qr);
            iconImage = (CircleImageView) findViewById(R.id.share_dialog_tuwenqr_icon);
            shareLayout = (LinearLayout) findViewById(R.id.share_all);
            productImage = (ImageView) findViewById(R.id.share_dialog_tuwenqr_img);
            TextView code = (TextView) findViewById(R.id.share_dialog_tuwenqr_code);
            TextView name = (TextView) findViewById(R.id.share_dialog_tuwenqr_name);
            TextView desc = (TextView) findViewById(R.id.share_dialog_tuwenqr_desc);
            TextView orgPrice = (TextView) findViewById(R.id.share_dialog_tuwenqr_orgprice);
            TextView price = (TextView) findViewById(R.id.share_dialog_tuwenqr_price);
            TextView title = (TextView) findViewById(R.id.share_dialog_tuwenqr_title);

            // The QR code is rendered at 90dp converted to pixels, so its bitmap matches the
            // on-screen size on any density.
            int qrSize = DisplayUtils.dpToPx(getContext(), 90f);
            // Every card writes to the same cache file, keyed only by user id, so each card
            // overwrites it with the same shareUrl code before decoding it.
            String path = getContext().getExternalCacheDir().toString() + File.separator
                    + "qr_code_share" + ZerbaApplication.getCurrentUserId() + ".jpg";
            // The bitmap is decoded only when generation reports success; on failure the QR view
            // keeps its layout default.
            if (QrCodeHelper.getInstance(getContext()).generateQrCode(bean.shareUrl, qrSize, qrSize, null, path)) {
                qrImage.setImageBitmap(ShareUtils.decodeFile(path));
            }
            code.setText("天宝店主 " + ZerbaApplication.getInviteCode());
            name.setText(ZerbaApplication.getNickname());
            desc.setText(ShareUtils.fillTaobaoPassword(bean.deal_desc, bean.deal_tpwd));
            price.setText("¥" + bean.use_quan_price);
            // The original price line is filled only when a final price exists; otherwise the view
            // keeps its layout text.
            if (!TextUtils.isEmpty(bean.zk_final_price)) {
                orgPrice.setText("在售价： ¥" + bean.zk_final_price);
            }
            title.setText(bean.deal_title);
            // Falls back to a bundled avatar drawable when the user has no avatar URL; both paths
            // use the same crop arguments.
            if (!TextUtils.isEmpty(ZerbaApplication.getAvatarUrl())) {
                ImageLoader2.getInstance().loadCropped(iconImage, ZerbaApplication.getAvatarUrl(), 180, 0);
            } else {
                ImageLoader2.getInstance().loadCropped(iconImage, R.drawable.ic_av, 180, 0);
            }
            // index selects this card's product image, so card i always shows imgUrl[i].
            ImageLoader2.getInstance().load(productImage, bean.imgUrl.get(index));
        }

        /**
         * Returns the inner layout rather than the whole item, so only that part of the card is
         * turned into the shared image.
         */
        public View getShareView() {
            return shareLayout;
        }
    }

    /**
     * Serves the prebuilt cards directly as pager pages; the page object is the view itself.
     */
    private class DropDownPagerAdapter extends PagerAdapter {

        private List<DropDownMultiPagerItem> items;

        public DropDownPagerAdapter(List<DropDownMultiPagerItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check is valid because instantiateItem returns the same view it adds.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added at index 0 of the container; the same instance is re-added
            // whenever the pager needs this page again.
            container.addView(items.get(position), 0);
            return items.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the card stays in the list with its loaded images for reuse.
            container.removeView(items.get(position));
        }

    }

    /**
     * Assigned at construction, so it already exists when share runs; only cancellation is
     * reported to the user, while start, success and error are ignored.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            ToastManager.getInstance().showMessage(getActivity(), "取消分享");
        }
    };

}
