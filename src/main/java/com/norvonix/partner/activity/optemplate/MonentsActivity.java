/*
 * Shows a paged list of item materials fetched from ApiUrls.ITEM_MATERIAL, twenty per request, in
 * a ListView whose rows show text, a price, a grid of images and three action buttons. onCreate
 * builds the views and requests the first page. Later pages are requested when the list comes to
 * rest on its last row, with pageNo and hasMore shared between the scroll listener and the
 * response callback. The copy button fetches a token for the row's item and copies its description
 * with the token filled in. The circle-share button runs three requests in a chain (share config,
 * token, short URL) under one LoadingDialog, each started from the previous success callback, and
 * ends by opening DetailShareActivity.
 */
package com.norvonix.partner.activity.optemplate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.common.view.FlowLayout;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.activity.DetailMaterialImgsActivity;
import com.norvonix.partner.activity.DetailShareActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.bean.Detail;
import com.norvonix.partner.bean.Monents;
import com.norvonix.partner.bean.ShareBean;
import com.norvonix.partner.bean.ShareConfig;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.bean.ShortUrlBean;
import com.norvonix.partner.bean.Tpwd;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.ClipboardHelper;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ShareUtils;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.util.UrlEncoder;
import com.norvonix.partner.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class MonentsActivity extends BaseActivity {

    /**
     * Backing list of every row loaded so far, in page order. It is only appended to, and the
     * adapter and the row click handlers index into it by position.
     */
    private List<Monents.ItemMaterialBean> items = new ArrayList<Monents.ItemMaterialBean>();

    private ImageView backButton;

    /**
     * Created lazily by whichever action first needs it and then shared, so the copy flow and the
     * share chain show and dismiss the same dialog.
     */
    private LoadingDialog loadingDialog;

    private String tpwdUrl = ApiUrls.TPWD;

    /**
     * Opens this screen with an explicit intent and no extras; the list loads itself in onCreate,
     * so nothing needs to be passed in.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MonentsActivity.class);
        context.startActivity(intent);
    }

    private ListView listView;

    private MonentsAdapter adapter;

    /**
     * One-based number of the next page to request. It only advances when a response reports a
     * next page, so a failed request retries the same number.
     */
    private int pageNo = 1;

    /**
     * True while another page may be requested and no page request is in flight; loadNextPage
     * clears it before sending, and the callbacks restore it.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews looks up the back button and list view, and
        // the adapter must exist before the first page arrives and calls notifyDataSetChanged.
        setContentView(R.layout.activity_monents);
        initViews();
        loadNextPage();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.list_view);

        adapter = new MonentsAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading is triggered only when scrolling comes to rest on the last row, not on
                // each onScroll frame. hasMore is checked again inside loadNextPage, so this test
                // only avoids a pointless call.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && hasMore == true
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    // For example, with 40 rows loaded getCount() is 40, so loading starts only
                    // once row 39 is visible after scrolling stops.
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Requests page pageNo with a page size of 20 and appends its rows to items. The hasMore flag
     * is the only guard, so at most one page request is outstanding at a time.
     */
    private void loadNextPage() {
        if (hasMore) {
            // Clearing the flag before the request goes out keeps further idle-scroll events from
            // starting a second request for the same page. A response whose meta reports a next
            // page sets it back to true, and so does a failure, so the page is asked for again.
            hasMore = false;
            HttpClient.getInstance(getContext()).get()
                    .url(ApiUrls.ITEM_MATERIAL)
                    .param("page_size", "20")
                    .param("page_no", String.valueOf(pageNo))
                    .enqueue(new ResponseCallback<Monents>() {
                        @Override
                        public void onSuccess(int statusCode, Monents bean) {
                            try {
                                // A page that reports a next page moves pageNo forward, say from 1
                                // to 2, so the next idle scroll on the last row asks for page 2.
                                // Otherwise hasMore stays false and no further request is sent. A
                                // response without meta throws here before either branch runs, so
                                // hasMore also stays false.
                                if (bean.getMeta().isHas_next()) {
                                    pageNo += 1;
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }
                                // The adapter reads from this field on every call, so adding the
                                // page to it and then notifying is what makes the ListView show
                                // the response.
                                items.addAll(bean.getItem_material());
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMsg) {
                            // A failed page leaves pageNo unchanged, so the same page is requested
                            // on the next idle scroll at the end of the list.
                            hasMore = true;
                            ToastManager.getInstance().showMessage(getContext(), errorMsg);
                        }
                    });
        }
    }

    /**
     * First step of the circle-share chain. It shows the loading dialog, fetches the share
     * configuration for the detail type and the weixin_circle platform, and hands its share_url to
     * generateTpwdAndShare.
     */
    private void shareItem(final String numIid, final Monents.ItemMaterialBean item) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        loadingDialog.show();
        HttpClient.getInstance(getContext()).get()
                .url(ApiUrls.SHARE_CONFIG)
                .param("type", "detail")
                .param("platform", "weixin_circle")
                .tag(this)
                .enqueue(new ResponseCallback<ShareConfig>() {
                    @Override
                    public void onSuccess(int statusCode, ShareConfig bean) {
                        try {
                            ShareConfig.ShareConfigBean share = bean.getShare();
                            // If getShare() is null, the exception lands in the catch below.
                            // That catch reports the failure and dismisses the dialog.
                            generateTpwdAndShare(numIid, share.getShare_url(), item);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastManager.getInstance().showMessage(getContext(), "获取分享数据失败" + e);
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMsg) {
                        loadingDialog.dismiss();
                        ToastManager.getInstance().showMessage(getContext(), "获取分享数据失败" + errorMsg);
                    }
                });
    }

    /**
     * Second step of the chain. It asks ApiUrls.TPWD for the token of numIid and passes the token,
     * with the share URL built from it, to shortenAndShare. The loading dialog stays up through
     * this step; only a failure dismisses it here.
     */
    private void generateTpwdAndShare(final String numIid, final String shareUrl, final Monents.ItemMaterialBean item) {
        HttpClient.getInstance(getContext()).get()
                .url(ApiUrls.TPWD)
                .param("num_iid", numIid)
                .enqueue(new ResponseCallback<Tpwd>() {

                    @Override
                    public void onSuccess(int statusCode, Tpwd bean) {
                        // The token is used twice: it is encoded into the long share URL, and
                        // later it goes on the share packet as deal_tpwd.
                        String tpwd = bean.getResults();
                        String wholeShareUrl = buildShareUrl(numIid, tpwd, shareUrl);
                        shortenAndShare(wholeShareUrl, item, tpwd);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMsg) {
                        ToastManager.getInstance().showMessage(getContext(), errorMsg);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Builds the long share link by appending query parameters to shareUrl. The token and nickname
     * go through UrlEncoder, while the id and invite code are appended as stored. With shareUrl S,
     * token T1, id 5, invite code K1 and nickname N, the result is
     * S?tpwd=T1&id=5&invite_code=K1&invite_name=N.
     */
    private String buildShareUrl(String id, String tpwd, String shareUrl) {
        String nickname = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("nickname", "");
        String inviteCode = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("invite_code", "");
        return shareUrl + "?tpwd=" + UrlEncoder.encode(tpwd) + "&id=" + id + "&invite_code=" + inviteCode +
                "&invite_name=" + UrlEncoder.encode(nickname);
    }

    /**
     * Final step of the chain. It posts the long URL to ApiUrls.SHORT_URL and packs the short URL,
     * the token and the item's fields into a ShareDialogBean for DetailShareActivity. This happens
     * only when the HTTP status is 200 and meta.code is 0; any other status or code ends the chain
     * with no message.
     */
    private void shortenAndShare(String wholeShareUrl, final Monents.ItemMaterialBean item, final String tpwd) {
        HttpClient.getInstance(getContext()).post()
                .url(ApiUrls.SHORT_URL)
                .param("url", wholeShareUrl)
                .enqueue(new ResponseCallback<ShortUrlBean>() {
                    @Override
                    public void onSuccess(int statusCode, ShortUrlBean bean) {
                        try {
                            if (200 == statusCode && bean.meta.code == 0) {
                                String url = bean.results.url;
                                Intent intent = new Intent();
                                intent.setClass(getContext(), DetailShareActivity.class);
                                ShareDialogBean sharePacket = new ShareDialogBean();

                                sharePacket.platform = "detail";
                                sharePacket.imgUrl = item.getImage();
                                sharePacket.deal_desc = item.getMaterial_desc();
                                sharePacket.deal_title = item.getNum_iid();
                                sharePacket.use_quan_price = item.getUse_quan_price();
                                sharePacket.zk_final_price = item.getZk_final_price();
                                sharePacket.zhuan_price = item.getZhuan_price();

                                // This assignment overwrites the one above, so weixin_circle is
                                // the platform the packet carries when it is passed on.
                                sharePacket.platform = "weixin_circle";
                                sharePacket.deal_tpwd = tpwd;
                                sharePacket.shareUrl = url;
                                // The packet travels as the "bean" extra, so ShareDialogBean has
                                // to be a type Intent.putExtra accepts, such as Serializable or
                                // Parcelable.
                                intent.putExtra("bean", sharePacket);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismissed after the try block, so the dialog closes whether the packet
                        // was sent, the status or code check failed, or an exception was caught.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMsg) {
                        loadingDialog.dismiss();
                    }
                });
    }

    private String removeTpwdPlaceholder(String text) {
        if (text.contains("%tpwd%") && ZerbaApplication.isLoggedIn()) {
            text.replaceAll("%tpwd%", "");
        }
        return text;
    }

    /**
     * Adapter over the outer items list. It keeps no data of its own, so the activity's appends
     * followed by notifyDataSetChanged are all it needs to refresh.
     */
    private class MonentsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which holds because rows are only ever appended,
            // never removed or reordered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are inflated once and then recycled, and the holder caches their children
            // so later calls skip findViewById. Every listener and the image grid below are set
            // again on each call, because a recycled view still carries the previous row's
            // handlers and images.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_monents, null);
                holder.flowLayout = (FlowLayout) convertView.findViewById(R.id.container);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.recommendReason = (TextView) convertView.findViewById(R.id.recommend_reason);
                holder.zhuanPrice = (TextView) convertView.findViewById(R.id.zhuan_price);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.copyButton = (TextView) convertView.findViewById(R.id.copy);
                holder.shareButton = (TextView) convertView.findViewById(R.id.share);
                holder.shareCircleButton = (TextView) convertView.findViewById(R.id.share_circle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.recommendReason.setText(items.get(position).getRecommend_reason());
            holder.zhuanPrice.setText("赚" + items.get(position).getZhuan_price());
            String desc = items.get(position).getMaterial_desc();
            // In the displayed text the placeholder becomes a notice that the link and token are
            // generated on sharing. The real token is only fetched when the copy button is
            // pressed.
            if (desc.contains("%tpwd%")) {
                desc = desc.replaceAll("%tpwd%", "｛分享渠道后自动生成链接与口令｝");
            }
            holder.desc.setText(desc);

            // Each press fetches a fresh token for this row's item. The dialog is shown before the
            // request and dismissed on both success and failure.
            holder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(getContext());
                    }
                    loadingDialog.show();
                    HttpClient.getInstance(getContext()).get()
                            .url(ApiUrls.TPWD)
                            .param("num_iid", items.get(position).getNum_iid())
                            .enqueue(new ResponseCallback<Tpwd>() {
                                @Override
                                public void onSuccess(int statusCode, Tpwd bean) {
                                    // This reads the item when the response arrives, through the
                                    // captured position. items is only ever appended to, so the
                                    // position still refers to the item that was clicked.
                                    String text = items.get(position).getMaterial_desc();
                                    if (text.contains("%tpwd%")) {
                                        // The token is quoted, so a $ or \ in it is copied as it
                                        // is.
                                        text = text.replaceAll("%tpwd%", Matcher.quoteReplacement(bean.getResults()));
                                    }
                                    loadingDialog.dismiss();
                                    ClipboardHelper.copyTextWithToast(MonentsActivity.this, text, "复制成功");
                                }

                                @Override
                                public void onFailure(int statusCode, String errorMsg) {
                                    ToastManager.getInstance().showMessage(getContext(), errorMsg);
                                    loadingDialog.dismiss();
                                }
                            });
                }
            });

            // Clearing first keeps a recycled row from showing the thumbnails of the row it
            // displayed before.
            holder.flowLayout.removeAllViews();

            for (int i = 0; i < items.get(position).getImage().size(); i++) {
                ImageView imageView = new ImageView(getContext());
                // Each thumbnail is a square a third of the width left after subtracting 120dp. On
                // a 1080px-wide screen where dp2px turns 120dp into 360px, each side is (1080 -
                // 360) / 3 = 240px.
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                        (DisplayUtils.screenWidth - DisplayUtils.dp2px(getContext(), 120.0F)) / 3, (DisplayUtils.screenWidth - DisplayUtils.dp2px(getContext()
                        , 120.0F)) / 3);
                // Margins of 5dp on the top and right edges keep the thumbnails apart as the flow
                // layout wraps them.
                params.setMargins(0, DisplayUtils.dp2px(getContext(), 5.0F), DisplayUtils.dp2px(getContext(), 5.0F), 0);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                ImageLoader2.getInstance().load(imageView, items.get(position).getImage().get(i));
                // Copied into a final local so each click listener keeps its own image index for
                // the viewer's start position.
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DetailMaterialImgsActivity.MaterialImgsBean bean = new DetailMaterialImgsActivity.MaterialImgsBean();
                        // The viewer gets the row's whole image list and starts at the tapped one,
                        // so index 2 opens on the third image.
                        bean.imageUrls = items.get(position).getImage();
                        bean.startIndex = index;
                        DetailMaterialImgsActivity.start(getContext(), bean);
                    }
                });

                holder.flowLayout.addView(imageView);
            }

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both share buttons send a logged-out user to LoginActivity instead of
                    // sharing.
                    if (!ZerbaApplication.isLoggedIn()) {
                        LoginActivity.start(getContext());
                    } else {
                        ShareBean shareBean = new ShareBean();
                        shareBean.type = "detail";
                        shareBean.dealBean = new Detail.ResultsBean();
                        shareBean.dealBean.title = items.get(position).getDesc();

                        shareBean.dealBean.zhuan_price = items.get(position).getZhuan_price();
                        shareBean.dealBean.zk_final_price = items.get(position).getZk_final_price();
                        shareBean.dealBean.setSmall_images(items.get(position).getImage());
                        // num_iid is held as a string, but the deal bean takes a long, so
                        // Long.parseLong throws NumberFormatException here if the id is not
                        // numeric.
                        shareBean.dealBean.num_iid = Long.parseLong(items.get(position).getNum_iid());
                        shareBean.dealBean.use_quan_price = items.get(position).getUse_quan_price();
                        shareBean.dealBean.material_desc = items.get(position).getMaterial_desc();

                        // This button hands the packed item to ShareUtils' share dialog. The
                        // circle button below instead builds its own share link through shareItem.
                        ShareUtils.openShareDialog(MonentsActivity.this, shareBean);
                    }
                }
            });

            holder.shareCircleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ZerbaApplication.isLoggedIn()) {
                        LoginActivity.start(getContext());
                    } else {
                        shareItem(items.get(position).getNum_iid(), items.get(position));
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Holds the child views of one inflated row, so getView can rebind them without searching the
     * view tree again.
     */
    private final class ViewHolder {
        FlowLayout flowLayout;
        ImageView icon;
        TextView recommendReason;
        TextView zhuanPrice;
        TextView desc;
        TextView copyButton;
        TextView shareButton;
        TextView shareCircleButton;

    }
}
