/*
 * Shows a bottom-anchored share sheet that turns one ShareDialogBean into a share on a chosen
 * platform. On create it fills the title and subtitle from cached or freshly fetched ShareInfo,
 * wires one click handler per share target and, for the "detail" type only, starts a background
 * tpwd request. Every target tap goes through fetchShareConfig, which loads the share text and
 * URL, fills in the username, appends query parameters for the type and then calls
 * shareToPlatform. The "detail" type first detours through shortenAndShare. shareToPlatform then
 * copies the link, opens a detail share activity carrying the updated bean, or hands a UMWeb to
 * the Umeng ShareAction, while network callbacks write shareConfigBean and shareDialogBean for
 * later steps to read.
 */
package com.norvonix.partner.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.activity.DetailShareActivity;
import com.norvonix.partner.activity.DetailShareSingleActivity;
import com.norvonix.partner.activity.ShareDetailQRActivity;
import com.norvonix.partner.activity.ShareTuWenQRActivity;
import com.norvonix.partner.bean.CatchBean;
import com.norvonix.partner.bean.ShareConfig;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.bean.ShareInfo;
import com.norvonix.partner.bean.ShortUrlBean;
import com.norvonix.partner.bean.Tpwd;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.AppUtil;
import com.norvonix.partner.util.ClipboardHelper;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ShareUtils;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.util.UrlEncoder;
import com.norvonix.partner.util.ViewVisibilityUtils;
import com.norvonix.partner.view.LoadingDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于处理分享的类
 */
public class ShareDialog extends Dialog {

    /**
     * Context for inflation, HTTP requests, resources, clipboard access and starting the follow-up
     * share activities.
     */
    private Activity activity;
    private ShareInfo shareInfo;
    private LoadingDialog loadingDialog;
    /**
     * Supplied by the caller; its type string picks every branch below, callbacks overwrite its
     * title, content, shareUrl, deal_tpwd and platform, and the whole object travels as the "bean"
     * extra.
     */
    private ShareDialogBean shareDialogBean;
    /**
     * Null until the first successful config response; shareToPlatform and shareListener read it,
     * so they can only work once a config has arrived.
     */
    private ShareConfig.ShareConfigBean shareConfigBean;
    /**
     * Empty means no short link yet; it is set only by a successful shortening response and lasts
     * as long as this dialog instance.
     */
    private String cachedShortUrl = "";

    public ShareDialog(@NonNull Activity activity, ShareDialogBean shareDialogBean) {
        super(activity, R.style.share_dialog);
        this.activity = activity;
        this.shareDialogBean = shareDialogBean;
    }

    /**
     * Assigned in initView, so all of these are null before onCreate runs.
     */
    private TextView titleView;
    private TextView subtitleView;
    private TextView dismissView;
    private TextView wxView;
    private TextView wxMomentView;
    private TextView qqView;
    private TextView weiboView;
    private TextView copyLinkView;
    private TextView detailQrView;
    private TextView tuwenQrView;
    private TextView detailQrUnderView;
    private TextView tuwenQrUnderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must come first because loadShareInfo may bind cached text into titleView and
        // subtitleView straight away, and setListeners needs the button fields.
        initView();

        loadShareInfo();

        setListeners();

        // Runs last and in parallel with the share info request; it only acts for the "detail"
        // type.
        loadTpwd();
    }

    private void initView() {
        View shareDialogView = LayoutInflater.from(activity).inflate(R.layout.share_dialog, null);
        setContentView(shareDialogView);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Window window = getWindow();
        assert window != null;
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full screen width, a fixed 410dp height and bottom gravity make the dialog a panel along
        // the bottom edge.
        layoutParams.width = DisplayUtils.screenWidth;
        layoutParams.height = DisplayUtils.dpToPx(activity, 410.0F);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.share_dialog);

        // Created before loadShareInfo, which shows it immediately.
        loadingDialog = new LoadingDialog(getContext());
        titleView = (TextView) this.findViewById(R.id.share_dialog_title);
        subtitleView = (TextView) this.findViewById(R.id.share_dialog_subtitle);
        dismissView = (TextView) this.findViewById(R.id.share_dialog_dismiss);
        wxView = (TextView) this.findViewById(R.id.share_dialog_wx);
        wxMomentView = (TextView) this.findViewById(R.id.share_dialog_wxmoment);
        qqView = (TextView) this.findViewById(R.id.share_dialog_qq);
        weiboView = (TextView) this.findViewById(R.id.share_dialog_weibo);
        copyLinkView = (TextView) this.findViewById(R.id.share_dialog_copylink);
        detailQrView = (TextView) this.findViewById(R.id.share_dialog_detailqr);
        tuwenQrView = (TextView) this.findViewById(R.id.share_dialog_tuwenqr);
        detailQrUnderView = (TextView) this.findViewById(R.id.share_dialog_detailqr_under);
        tuwenQrUnderView = (TextView) this.findViewById(R.id.share_dialog_tuwenqr_under);
        // Only "detail" keeps the two QR buttons and their labels; every other type hides all four
        // with GONE so the rest of the layout closes the gap.
        if (!shareDialogBean.type.equals("detail")) {
            ViewVisibilityUtils.setVisibilityAll(View.GONE, detailQrView, tuwenQrView, detailQrUnderView, tuwenQrUnderView);
        }
    }

    /**
     * If an earlier response is cached in CatchBean it is bound at once, yet a fresh request is
     * still sent; on HTTP 200 both the field and the cache are replaced and the text is bound
     * again, so it may change once while the dialog is open.
     */
    private void loadShareInfo() {
        if (CatchBean.shareInfo != null) {
            shareInfo = CatchBean.shareInfo;
            bindShareInfo();
        }
        // The loading dialog appears even when cached text is already shown and stays until the
        // request ends either way.
        loadingDialog.show();
        HttpClient.getInstance(activity).get()
                .url(ApiUrls.SHARE_INFO)
                .enqueue(new ResponseCallback<ShareInfo>() {
                    @Override
                    public void onSuccess(int code, ShareInfo data) {
                        if (200 == code) {
                            shareInfo = data;
                            CatchBean.shareInfo = shareInfo;
                            bindShareInfo();
                            loadingDialog.dismiss();
                        } else {
                            loadingDialog.dismiss();
                            // A non-200 response shows only the numeric code, for example "500".
                            ToastManager.getInstance().showMessage(activity, "" + code);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        loadingDialog.dismiss();
                        ToastManager.getInstance().showMessage(activity, msg);
                    }
                });
    }

    /**
     * Picks the text block matching the type; it needs shareInfo to be non-null and to hold that
     * section. Any unknown type falls back to the partner text.
     */
    private void bindShareInfo() {
        switch (shareDialogBean.type) {
            case "app":
                titleView.setText(shareInfo.getShare_info_app().getTitle());
                subtitleView.setText(shareInfo.getShare_info_app().getContent());
                break;
            case "vip":
                titleView.setText(shareInfo.getShare_info_vip().getTitle());
                subtitleView.setText(shareInfo.getShare_info_vip().getContent());
                break;
            case "partner":
                titleView.setText(shareInfo.getShare_info_partner().getTitle());
                subtitleView.setText(shareInfo.getShare_info_partner().getContent());
                break;
            case "detail":
                // With a price present, both title and content templates from the goods section go
                // through fillPriceTemplate with that price and the deal title; an empty or null
                // price gives a fixed title and a blank subtitle.
                if (!TextUtils.isEmpty(shareDialogBean.zhuan_price)) {
                    titleView.setText(ShareUtils.fillPriceTemplate(shareInfo.getShare_info_goods().getTitle(), shareDialogBean.zhuan_price, shareDialogBean.deal_title));
                    subtitleView.setText(ShareUtils.fillPriceTemplate(shareInfo.getShare_info_goods().getContent(), shareDialogBean.zhuan_price, shareDialogBean.deal_title));
                } else {
                    titleView.setText("分享");
                    subtitleView.setText("");
                }
                break;
            default:
                titleView.setText(shareInfo.getShare_info_partner().getTitle());
                subtitleView.setText(shareInfo.getShare_info_partner().getContent());
        }
    }

    /**
     * Each app-based target gets its coloured icon and a real handler only when its package is
     * installed; otherwise it keeps the layout's default drawable and only shows an install
     * prompt. Copy-link and the two QR buttons are always wired.
     */
    private void setListeners() {
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Checked once when the dialog is created, so installing the app while the dialog is open
        // changes nothing until it is shown again.
        if (AppUtil.isAppInstalled(activity, "com.tencent.mm")) {
            wxView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.share_weichat), null, null);
            wxMomentView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.share_weichat_circle), null, null);
            wxView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchShareConfig("weixin");
                }
            });
            wxMomentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchShareConfig("weixin_circle");
                }
            });
        } else {
            wxView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastManager.getInstance().showMessage(getContext(), "请安装微信客户端后再进行分享");
                }
            });
            wxMomentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastManager.getInstance().showMessage(getContext(), "请安装微信客户端后再进行分享");
                }
            });
        }

        if (AppUtil.isAppInstalled(activity, "com.tencent.mobileqq")) {
            qqView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.share_qq), null, null);
            qqView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchShareConfig("qq");
                }
            });
        } else {
            qqView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastManager.getInstance().showMessage(getContext(), "请安装QQ客户端后再进行分享");
                }
            });
        }

        if (AppUtil.isAppInstalled(activity, "com.sina.weibo")) {
            weiboView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.share_weibo), null, null);
            weiboView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchShareConfig("weibo");
                }
            });
        } else {
            weiboView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastManager.getInstance().showMessage(getContext(), "请安装微博客户端后再进行分享");
                }
            });
        }

        // Copying still fetches the config so the copied URL carries the type's appended
        // parameters, or the short link for the "detail" type.
        copyLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchShareConfig("copylink");
            }
        });

        detailQrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchShareConfig("detailqr");
            }
        });

        tuwenQrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchShareConfig("tuwenqr");
            }
        });
    }

    /**
     * 拉取分享信息（文案、路径、图片）
     */
    private void fetchShareConfig(final String platform) {
        // The type and platform parameters let the server return text, URL and picture specific to
        // both; the loading dialog stays up until one of the branches below dismisses it.
        loadingDialog.show();
        HttpClient.getInstance(activity).get()
                .url(ApiUrls.SHARE_CONFIG)
                .addParam("type", shareDialogBean.type)
                .addParam("platform", platform)
                .tag(this)
                .enqueue(new ResponseCallback<ShareConfig>() {
                    @Override
                    public void onSuccess(int code, ShareConfig data) {
                        try {
                            // A null data or share object throws here and is caught below, which
                            // shows the failure message and dismisses the loading dialog.
                            shareConfigBean = data.getShare();
                            // 对标题进行用户名填充
                            String username = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("nickname", "");
                            // The nickname comes from stored preferences and defaults to "" when
                            // none has been saved.
                            shareConfigBean.setTitle(ShareUtils.fillUsernameTemplate(shareConfigBean.getTitle(), username));
                            shareConfigBean.setDesc(ShareUtils.fillUsernameTemplate(shareConfigBean.getDesc(), username));
                            // Copied into the bean so the detail share activities, which only
                            // receive the bean, see the filled-in text.
                            shareDialogBean.title = shareConfigBean.getTitle();
                            shareDialogBean.content = shareConfigBean.getDesc();

                            // The vip, partner and default branches share and dismiss the loading
                            // dialog at once; "detail" leaves it showing because shortenAndShare
                            // dismisses it when its own request ends.
                            switch (shareDialogBean.type) {
                                case "vip":
                                    shareConfigBean.setShare_url(appendVipParams(shareConfigBean.getShare_url()));
                                    shareDialogBean.shareUrl = shareConfigBean.getShare_url();
                                    shareToPlatform(platform, shareDialogBean.type);
                                    loadingDialog.dismiss();
                                    break;
                                case "partner":
                                    shareConfigBean.setShare_url(appendPartnerParams(shareConfigBean.getShare_url()));
                                    shareDialogBean.shareUrl = shareConfigBean.getShare_url();
                                    shareToPlatform(platform, shareDialogBean.type);
                                    loadingDialog.dismiss();
                                    break;
                                case "detail":
                                    shareConfigBean.setShare_url(appendDetailParams(shareConfigBean.getShare_url()));
                                    shareDialogBean.shareUrl = shareConfigBean.getShare_url();
                                    shortenAndShare(platform, shareConfigBean.getShare_url());
                                    break;
                                default:
                                    // Other types keep the server URL unchanged, with no query
                                    // parameters added.
                                    shareConfigBean.setShare_url(shareConfigBean.getShare_url());
                                    shareDialogBean.shareUrl = shareConfigBean.getShare_url();
                                    shareToPlatform(platform, shareDialogBean.type);
                                    loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            // This also catches exceptions thrown by shareToPlatform itself, since
                            // it is called inside the same try block.
                            e.printStackTrace();
                            ToastManager.getInstance().showMessage(getContext(), "获取分享数据失败");
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // The server's failure message is appended directly after the fixed text.
                        ToastManager.getInstance().showMessage(getContext(), "获取分享数据失败" + msg);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * The cache check ignores longUrl, so a later tap for another platform shares the link
     * shortened on the first tap. Without a cached link the long URL is posted for shortening, and
     * whatever the outcome the share proceeds.
     */
    private void shortenAndShare(final String platform, String longUrl) {
        // A short link from an earlier tap in this dialog is reused and shared straight away,
        // with no new request.
        if (!TextUtils.isEmpty(cachedShortUrl)) {
            shareConfigBean.setShare_url(cachedShortUrl);
            shareDialogBean.shareUrl = cachedShortUrl;
            shareToPlatform(platform, shareDialogBean.type);
            loadingDialog.dismiss();
            return;
        }
        HttpClient.getInstance(getContext())
                .post()
                .url(ApiUrls.SHORT_URL)
                .addParam("url", longUrl)
                .enqueue(new ResponseCallback<ShortUrlBean>() {
                    @Override
                    public void onSuccess(int code, ShortUrlBean data) {
                        try {
                            // Both the HTTP code and meta.code must match; for example HTTP 200
                            // with meta.code 1 keeps the long URL already stored in both beans and
                            // leaves the cache empty.
                            if (200 == code && data.meta.code == 0) {
                                shareConfigBean.setShare_url(data.results.url);
                                shareDialogBean.shareUrl = data.results.url;
                                cachedShortUrl = data.results.url;
                            }
                        } catch (Exception e) {
                            // A null data or results object lands here and also falls back to the
                            // long URL.
                            e.printStackTrace();
                        }
                        // Runs after the try block, so the share goes ahead whether or not
                        // shortening succeeded.
                        shareToPlatform(platform, shareDialogBean.type);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // On request failure the long URL already stored by fetchShareConfig is
                        // shared.
                        shareToPlatform(platform, shareDialogBean.type);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Copy-link wins over type, so a "detail" copy puts the short link on the clipboard when one
     * was obtained; that branch leaves the dialog open. Other "detail" taps open a share activity,
     * and all remaining cases build a web share for the Umeng library.
     */
    private void shareToPlatform(String platform, String type) {
        if (platform.equals("copylink")) {
            ClipboardHelper.copyTextWithToast(activity, shareConfigBean.getShare_url(), "已复制分享链接");
        } else if (type.equals("detail")) {
            openShareActivity(platform);
            // Callers also dismiss the loading dialog afterwards; dismissing it twice is harmless
            // here because both calls target the same dialog.
            loadingDialog.dismiss();
        } else {
            // Falls back to the launcher icon as the thumbnail when the config has no picture URL.
            UMImage shareImage = TextUtils.isEmpty(shareConfigBean.getPic_url()) ? new UMImage(activity, R.drawable.ic_launcher) : new UMImage(activity, shareConfigBean.getPic_url());
            UMWeb umWeb = new UMWeb(shareConfigBean.getShare_url());
            umWeb.setTitle(shareConfigBean.getTitle());
            umWeb.setDescription(shareConfigBean.getDesc());
            umWeb.setThumb(shareImage);
            new ShareAction(activity).withMedia(umWeb)
                    .setPlatform(toMedia(platform))
                    .setCallback(shareListener).share();

            Map<String, String> properties = new HashMap<>();
            properties.put("type", platform);
            // The share sheet closes right after the share is handed off; the listener later reads
            // activity and shareConfigBean, which stay referenced by this object.
            dismiss();
        }
    }

    /**
     * Success and error both copy the final share URL to the clipboard so the user can paste it by
     * hand; cancel only shows a message. The error message appends the throwable's message text.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            //分享开始的回调
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            // Uses the older android.text ClipboardManager, whose setText stores plain text.
            ClipboardManager myClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assert myClipboard != null;
            myClipboard.setText(shareConfigBean.getShare_url());
            ToastManager.getInstance().showMessage(activity, "分享成功，已复制分享链接");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ClipboardManager myClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assert myClipboard != null;
            myClipboard.setText(shareConfigBean.getShare_url());
            ToastManager.getInstance().showMessage(activity, "分享失败，已复制分享链接" + t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastManager.getInstance().showMessage(activity, "取消分享");
        }
    };

    /**
     * Reached only for the "detail" type. The two QR keys open their QR activities,
     * "weixin_circle" opens DetailShareActivity, and any other key such as "weixin", "qq" or
     * "weibo" opens DetailShareSingleActivity. Passing the bean through putExtra requires it to be
     * Serializable or Parcelable.
     */
    private void openShareActivity(String platform) {
        switch (platform) {
            case "tuwenqr":
                Intent tuwenIntent = new Intent();
                tuwenIntent.setClass(activity, ShareTuWenQRActivity.class);
                tuwenIntent.putExtra("bean", shareDialogBean);
                activity.startActivity(tuwenIntent);
                dismiss();
                break;
            case "detailqr":
                Intent detailQrIntent = new Intent();
                detailQrIntent.setClass(activity, ShareDetailQRActivity.class);
                detailQrIntent.putExtra("bean", shareDialogBean);
                activity.startActivity(detailQrIntent);
                dismiss();
                break;
            case "weixin_circle":
                Intent intentCircle = new Intent();
                intentCircle.setClass(activity, DetailShareActivity.class);
                // Only the two non-QR branches record the platform in the bean; the QR branches
                // pass whatever platform value it already held.
                shareDialogBean.platform = platform;
                intentCircle.putExtra("bean", shareDialogBean);
                activity.startActivity(intentCircle);
                dismiss();
                break;
            default:
                Intent intent = new Intent();
                intent.setClass(activity, DetailShareSingleActivity.class);
                shareDialogBean.platform = platform;
                intent.putExtra("bean", shareDialogBean);
                activity.startActivity(intent);
                // Every branch dismisses this dialog after starting its activity, so the new
                // screen is left on top.
                dismiss();
        }
    }

    /**
     * Maps the platform keys sent by the click handlers to the library's constants; any other key,
     * such as "copylink", falls through to SHARE_MEDIA.MORE.
     */
    private SHARE_MEDIA toMedia(String platform) {
        SHARE_MEDIA media;
        switch (platform) {
            case "weixin":
                media = SHARE_MEDIA.WEIXIN;
                break;
            case "weixin_circle":
                media = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case "qq":
                media = SHARE_MEDIA.QQ;
                break;
            case "qzone":
                media = SHARE_MEDIA.QZONE;
                break;
            case "weibo":
                media = SHARE_MEDIA.SINA;
                break;
            default:
                media = SHARE_MEDIA.MORE;
        }
        return media;
    }

    /**
     * Picks "&" when the URL already has a query and "?" otherwise. For example, with invite code
     * ABC, "/a" becomes "/a?invite_code=ABC&invite_name=<encoded nickname>&channel=tianbao" and
     * "/a?s=1" becomes "/a?s=1&invite_code=ABC&…". The nickname is URL-encoded but the invite code
     * is appended as stored.
     */
    private String appendVipParams(String url) {
        String inviteName = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("nickname", "");
        String inviteCode = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("invite_code", "");

        String interfix = url.contains("?") ? "&" : "?";

        String newUrl = url + interfix
                + "invite_code=" + inviteCode
                + "&invite_name=" + UrlEncoder.encode(inviteName)
                + "&channel=" + "tianbao";

        return newUrl;
    }

    /**
     * Builds a URL of exactly the same shape as appendVipParams, with the same stored values and
     * the same channel value.
     */
    private String appendPartnerParams(String url) {
        String inviteName = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("nickname", "");
        String inviteCode = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("invite_code", "");

        String interfix = url.contains("?") ? "&" : "?";

        String newUrl = url + interfix
                + "invite_code=" + inviteCode
                + "&invite_name=" + UrlEncoder.encode(inviteName)
                + "&channel=" + "tianbao";

        return newUrl;
    }

    /**
     * Adds tpwd and id before the invite parameters. deal_tpwd is filled in by loadTpwd's
     * asynchronous response, so a tap made before that response arrives encodes whatever value the
     * bean held when the dialog was created.
     */
    private String appendDetailParams(String url) {
        String inviteName = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("nickname", "");
        String inviteCode = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("invite_code", "");

        String interfix = url.contains("?") ? "&" : "?";

        String newUrl = url + interfix
                + "tpwd=" + UrlEncoder.encode(shareDialogBean.deal_tpwd)
                + "&id=" + shareDialogBean.num_iid
                + "&invite_code=" + inviteCode
                + "&invite_name=" + UrlEncoder.encode(inviteName)
                + "&channel=" + "tianbao";

        return newUrl;
    }

    /**
     * Runs only for the "detail" type with a non-empty num_iid. The result is stored in the bean
     * without a loading dialog and without checking the response code, so later appendDetailParams
     * calls and the launched activities pick it up.
     */
    private void loadTpwd() {
        if (!shareDialogBean.type.equals("detail")) {
            return;
        }

        if (TextUtils.isEmpty(shareDialogBean.num_iid)) return;
        HttpClient.getInstance(activity).get().url(ApiUrls.TPWD)
                .addParam("num_iid", shareDialogBean.num_iid)
                .enqueue(new ResponseCallback<Tpwd>() {
                    @Override
                    public void onSuccess(int code, Tpwd data) {
                        // A null data object here would throw inside the callback, since nothing
                        // in this method catches it.
                        shareDialogBean.deal_tpwd = data.getResults();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // On failure only the message is shown and deal_tpwd keeps its previous
                        // value.
                        ToastManager.getInstance().showMessage(activity, msg);
                    }
                });
    }
}
