/*
 * Shows a one-column, paged list of deal items fetched from the novice optemplate endpoint, inside
 * a pull-to-refresh frame with a header view above and a load-more footer below. initViews wires
 * the grid, header, footer, adapter and refresh handler, then posts refreshLater. loadData is the
 * single path for both refresh and next-page requests. The canRequest flag allows at most one
 * request in flight, and the request's callback merges results into items, advances pageNo and
 * updates hasNextPage. Scroll callbacks set atListEnd, and an idle scroll at the end asks for the
 * next page. PartnerAdapter reads the activity's items and hasNextPage directly, so every change
 * to them must be followed by notifyDataSetChanged.
 */
package com.norvonix.partner.activity.optemplate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvonix.common.view.GridViewWithHeaderAndFooter;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.OptemplateBean;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.http.request.GetRequest;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.IconSpans;
import com.norvonix.partner.util.ViewHeightAdjuster;
import com.norvonix.partner.view.CommonLoadMoreView;
import com.norvonix.partner.view.EmptyGuideCommonView;
import com.norvonix.partner.view.HomeHeaderView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only the scroll listener is registered, on gridView; the click and item-click methods of this
 * class have empty bodies.
 */
public class NovicePartnerActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private TextView titleView;
    private View backButton;

    /**
     * Next page to request, counting from 1. It is reset to 1 on refresh and incremented after
     * each 200 response with a body, so after the first page loads it holds 2.
     */
    private int pageNo = 1;
    /**
     * Sent as page_size on every request, so each page asks for 20 rows.
     */
    private final int pageSize = 20;

    /**
     * Backing list for the adapter. It is null until the first successful response, and null is
     * handled differently from empty: a bare placeholder view versus the empty-state view.
     */
    private List<OptemplateBean.ResultsBean> items;
    /**
     * Starts true and is copied from the response meta after each successful load. It gates both
     * the footer click and the scroll-triggered load.
     */
    private boolean hasNextPage = true;
    /**
     * Set by onScroll when the last row is visible and the list is longer than the screen.
     * onScrollStateChanged consumes it when scrolling goes idle.
     */
    private boolean atListEnd = false;
    /**
     * Single-request guard. loadData clears it when it starts a request, and the success or
     * failure callback sets it again.
     */
    private boolean canRequest = true;

    private PtrClassicFrameLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    private HomeHeaderView headerView;
    private CommonLoadMoreView loadMoreView;
    private PartnerAdapter adapter;

    /**
     * Bound to the looper of the thread that creates the activity, which is the main thread, so
     * the posted runnable can touch views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optemplate);
        initViews();
    }

    private void initData() {}

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("新店主攻略");

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.fragment_home_category_ptr);
        refreshLayout.disableWhenHorizontalMove(true);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.fragment_home_category_recy);
        // A single column makes the grid lay out like a plain list, with each deal row at full
        // width.
        gridView.setNumColumns(1);
        gridView.setOnScrollListener(this);

        headerView = new HomeHeaderView(getContext());
        // Header and footer are added before setAdapter, so they occupy rows above and below the
        // adapter's items.
        gridView.addHeaderView(headerView);

        loadMoreView = new CommonLoadMoreView(getContext());
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the footer, for example after it shows an error, retries the next page
                // only when more pages exist and no request is running.
                if (hasNextPage && canRequest) {
                    loadData(false);
                }
            }
        });
        // Stays hidden until the first load completes or onScroll sees the list end.
        loadMoreView.setVisibility(View.GONE);
        gridView.addFooterView(loadMoreView);

        adapter = new PartnerAdapter(getContext());
        gridView.setAdapter(adapter);

        // Every pull restarts from page 1 through loadData(true).
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                //refresh
                loadData(true);
            }

        });
        refreshLater();
    }

    private void refreshLater() {
        // Runs 300 ms after initViews on the main thread, so the call on refreshLayout happens
        // after onCreate has returned rather than during it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(false, 200);
            }
        }, 300);
    }


    /**
     * refresh=true resets pageNo to 1 and reloads the header template; false shows the footer
     * spinner. Calls made while a request is running are dropped, not queued. Example: after page
     * 1 loads, pageNo is 2; a scroll-triggered call sends page_no=2, and on success pageNo becomes
     * 3.
     */
    private void loadData(final boolean refresh) {
        if (canRequest) {
            canRequest = false;

            if (refresh) {
                pageNo = 1;
                // The header reload starts on every refresh, independent of the list request and
                // its outcome.
                headerView.loadOpTemplateQuietly("partner_tutorial");
            } else {
                loadMoreView.showLoading();
            }

            // Parameters are read while the request is built, so pageNo must already be reset
            // above before this point.
            GetRequest request =
                    HttpClient.getInstance(getApplicationContext())
                            .get()
                            .url(ApiUrls.NOVICE)
                            .addParam("page_size", String.valueOf(pageSize))
                            .addParam("page_no", String.valueOf(pageNo))
                            .addParam("source", "partner")
                            .tag(this);

            request.enqueue(new ResponseCallback<OptemplateBean>() {
                @Override
                public void onSuccess(int statusCode, OptemplateBean response) {
                    try {
                        // Runs before the status check, so it happens on every success callback
                        // whether or not the body is used.
                        refreshLayout.refreshComplete();
                        // A non-200 status or a null body leaves items, pageNo and hasNextPage
                        // unchanged; only canRequest is restored.
                        if (statusCode == 200) {
                            if (response != null) {

                                // The first response is taken as-is, even when its list is null or
                                // empty; a null list keeps the adapter on its placeholder view.
                                if (items == null) {
                                    items = response.getResults();
                                } else {
                                    // Later responses that contain rows are handled by mode. A
                                    // refresh replaces the list. A next page appends only rows
                                    // that items.contains does not already find, so an item
                                    // repeated from page 1 on page 2 is skipped.
                                    if (response.getResults() != null && response.getResults().size() > 0) {
                                        if (refresh) {
                                            items = response.getResults();
                                        } else {
                                            for (OptemplateBean.ResultsBean deal : response.getResults()) {
                                                if (!items.contains(deal)) {
                                                    items.add(deal);
                                                }
                                            }
                                        }
                                    } else {
                                        // An empty page while paging keeps the current rows. An
                                        // empty refresh swaps in an empty list, so getView shows
                                        // the empty-state view.
                                        if (refresh) {
                                            //response an empty results when refreshing, we clear the data
                                            items = new ArrayList<>();
                                        }
                                    }
                                }

                                // Advances after every 200 response with a body, including one
                                // with no rows.
                                pageNo++;
                                // Decides the footer state below and whether the footer or scroll
                                // paths may request again.
                                hasNextPage = response.getMeta() != null && response.getMeta().isHas_next();
                                // Must come after the list change, since the adapter reads items
                                // directly and holds no copy.
                                adapter.notifyDataSetChanged();
                                loadMoreView.setVisibility(View.VISIBLE);
                                if (hasNextPage) {
                                    loadMoreView.showLoading();
                                } else {
                                    loadMoreView.showNoMore();
                                }

                            }
                        }
                        canRequest = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        canRequest = true;
                    }
                }

                @Override
                public void onFailure(int statusCode, String msg) {
                    // canRequest is restored so the error footer's click can retry. pageNo was not
                    // advanced, so the retry asks for the same page again.
                    canRequest = true;
                    refreshLayout.refreshComplete();
                    loadMoreView.showError();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The flag is cleared once idle is reached at the end, so one arrival fires at most one
        // request; another needs a fresh onScroll that sees the end.
        if (items != null && scrollState == SCROLL_STATE_IDLE && atListEnd) {
            atListEnd = false;
            if (hasNextPage && canRequest) {
                loadData(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (items != null) {
            // The end counts only when the last row is visible and not everything fits on screen.
            // Example: first=15, visible=6, total=21 sets atListEnd. first=0, visible=5, total=5
            // does not, so a list that fits on screen never auto-loads.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                if (totalItemCount > visibleItemCount) {
                    atListEnd = true;
                } else {
                    atListEnd = false;
                }
            } else {
                atListEnd = false;
            }
            if (atListEnd) {
                loadMoreView.setVisibility(View.VISIBLE);
            }
            // Called on every scroll callback once items is non-null.
            updateEmptyState();
        }
    }

    /**
     * Acts only after the adapter has created emptyView, which happens the first time getView
     * renders an empty list, and only while items is null or empty.
     */
    private void updateEmptyState() {
        // Keep the empty view sized to the grid while there are no items.
        if (adapter != null && adapter.emptyView != null) {
            if (items == null || items.isEmpty()) {
                ViewHeightAdjuster.adjustHeightToRemaining(gridView, adapter.emptyView);
                adapter.emptyView.show(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    /**
     * Holds no data of its own; it reads the enclosing activity's items and hasNextPage, so
     * changes appear only after notifyDataSetChanged.
     */
    public class PartnerAdapter extends BaseAdapter {
        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;
        private static final int TYPE_LOADING = 3;

        /**
         * Created lazily by getView on the first empty render and reused after that. The activity
         * reads it in updateEmptyState, where null means that render has not happened yet.
         */
        public EmptyGuideCommonView emptyView;

        private LayoutInflater inflater;

        public PartnerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Null and empty lists both report one row (blank, or the empty view); otherwise there is
            // one row per item.
            if (items == null || items.size() == 0)
                return 1;
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns TYPE_EMPTY when there is no data, TYPE_FOOTER for position items.size()
            // while hasNextPage holds, and TYPE_ITEM otherwise; all of these stay below the count
            // of 3.
            if (items == null || items.isEmpty()) {
                return TYPE_EMPTY;
            }
            if (items != null && position == items.size() && hasNextPage) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;

            // 1. Judge if it's null
            if (items == null) {
                view = new View(getContext());
                return view;
            }
            // 2. Judge if the product list is empty
            else if (items.isEmpty()) {
                if (emptyView == null) {
                    emptyView = new EmptyGuideCommonView(getContext());
                }
                emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
                emptyView.show(true);
                return emptyView;
            } else {
                view = bindItem(convertView, position);
                return view;
            }
        }

        /**
         * Follows the view-holder pattern. A new row inflates item_novice_deal and caches its
         * child views in the tag; a recycled row takes the cached holder. Each view touched below
         * is set in both branches of its condition, because a recycled row still shows the
         * previous item's state.
         */
        private View bindItem(View itemView, int position) {

            PartnerViewHolder holder;
            if (itemView == null) {
                holder = new PartnerViewHolder();

                // Inflated with a null parent, so the root's XML layout params are not applied.
                itemView = inflater.inflate(R.layout.item_novice_deal, null);

                holder.titleText = itemView.findViewById(R.id.item_homecategoryfragment_deal_title);
                holder.priceText = itemView.findViewById(R.id.item_homecategoryfragment_deal_price);

                holder.volumeText = itemView.findViewById(R.id.item_homecategoryfragment_deal_volume);
                holder.rateText = itemView.findViewById(R.id.item_homecategoryfragment_deal_rate);
                holder.rateLeftText = itemView.findViewById(R.id.item_homecategoryfragment_deal_rate_left);
                holder.picView = itemView.findViewById(R.id.item_homecategoryfragment_deal_img);
                holder.container = itemView.findViewById(R.id.item_homecategoryfragment_deal_container);
                holder.ticketText = (TextView) itemView.findViewById(R.id.item_homecategoryfragment_deal_ticket);
                holder.ticketLayer = itemView.findViewById(R.id.item_homecategoryfragment_deal_ticket_layer);
                holder.tuijianLayout = itemView.findViewById(R.id.tuijian_layout);
                holder.reasonText = itemView.findViewById(R.id.liyou_text);

                itemView.setTag(holder);
            } else {
                holder = (PartnerViewHolder) itemView.getTag();
            }

            final OptemplateBean.ResultsBean item = items.get(position);

            // tuijianLayout is shown only on position 0; the else hides it again on recycled rows.
            if (position == 0) {
                holder.tuijianLayout.setVisibility(View.VISIBLE);
            } else {
                holder.tuijianLayout.setVisibility(View.GONE);
            }

            // user_type 1 gets icon_tmail drawn before the title through IconSpans; any other
            // value gets plain text.
            if (item.getUser_type() == 1) {
                IconSpans.prependCenteredIcon(holder.titleText, R.drawable.icon_tmail, item.getTitle());
            } else {
                holder.titleText.setText(item.getTitle());
            }

            // Price
            holder.priceText.setText("¥" + item.getUse_quan_price());

            // Volume
            holder.volumeText.setText("月销" + String.valueOf(item.getVolume()));

            // Labels the zk_final_price value with a fixed prefix.
            holder.ticketText.setText("在售价¥" + item.getZk_final_price());

            // Rate
            holder.rateLeftText.setText("");

            // Agents see zhuan_price with one label and other users see coupon_price with another.
            // When the chosen value is empty, both rate views are hidden.
            if (ZerbaApplication.isAgent()) {
                if (!TextUtils.isEmpty(item.getZhuan_price())) {
                    holder.rateText.setVisibility(View.VISIBLE);
                    holder.rateText.setText(item.getZhuan_price());
                    holder.rateLeftText.setVisibility(View.VISIBLE);
                    holder.rateLeftText.setText("赚");
                } else {
                    holder.rateText.setVisibility(View.GONE);
                    holder.rateLeftText.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(item.getCoupon_price())) {
                    holder.rateText.setVisibility(View.VISIBLE);
                    holder.rateText.setText(item.getCoupon_price());
                    holder.rateLeftText.setVisibility(View.VISIBLE);
                    holder.rateLeftText.setText("省");
                } else {
                    holder.rateText.setVisibility(View.GONE);
                    holder.rateLeftText.setVisibility(View.GONE);
                }
            }

            // A new listener is set on every bind so it captures this row's item. Only items with
            // a non-empty url are opened through UrlRouter, using the application context.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("item", String.valueOf(item.getNum_iid()));

                    if (!TextUtils.isEmpty(item.getUrl())) {
                        UrlRouter.openUrl(getContext().getApplicationContext(), item.getUrl());
                    }
                }
            });

            // Requested on every bind, so a recycled row starts loading the new item's picture.
            ImageLoader2.getInstance()
                    .load(holder.picView, item.getPic_url());

            // The reason line is shown with a fixed prefix only when item_description is
            // non-empty; otherwise it is cleared and hidden so a recycled row drops the old text.
            if (!TextUtils.isEmpty(item.getItem_description())) {
                holder.reasonText.setText("推荐理由: " + item.getItem_description());
                holder.reasonText.setVisibility(View.VISIBLE);
            } else {
                holder.reasonText.setText("");
                holder.reasonText.setVisibility(View.GONE);
            }

            return itemView;
        }

        /**
         * Child views found once at inflate time and stored as the row's tag.
         */
        private final class PartnerViewHolder {
            public TextView titleText;
            public TextView priceText;

            public TextView volumeText;
            public TextView rateText;
            public TextView rateLeftText;

            public ImageView picView;
            public View container;

            TextView ticketText;
            RelativeLayout ticketLayer;
            RelativeLayout tuijianLayout;
            TextView reasonText;
        }
    }
}
