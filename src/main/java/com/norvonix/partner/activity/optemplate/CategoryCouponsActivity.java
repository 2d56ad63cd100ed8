/*
 * Shows a two-column, paged grid of coupon items for a query, title and channel passed in the
 * intent. Pull-to-refresh, the footer view and scrolling to the bottom all lead to requestCoupons,
 * which fetches one page and merges it into the shared items list. The nested adapter reads items
 * and hasNextPage to draw a blank cell, an empty-state view or item cells. The flags notLoading,
 * page, hasNextPage and loadMorePending are read and written by these callbacks to keep one
 * request in flight and to advance the page only after a 200 response. The first load is posted
 * 300 ms after creation as a programmatic pull refresh.
 */
package com.norvonix.partner.activity.optemplate;

import android.content.Context;
import android.content.Intent;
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
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.IconSpans;
import com.norvonix.partner.util.ViewHeightAdjuster;
import com.norvonix.partner.view.CommonLoadMoreView;
import com.norvonix.partner.view.EmptyGuideCommonView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryCouponsActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private CouponAdapter adapter;
    private TextView titleView;
    private PtrClassicFrameLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    private CommonLoadMoreView loadMoreView;

    /**
     * Stays null until a successful response supplies a list. The adapter treats null as "not
     * loaded yet" and shows a blank cell, while an empty list shows the empty-state view.
     */
    private List<OptemplateBean.ResultsBean> items;
    private View backButton;

    /**
     * Number of the next page to request. Pull refresh resets it to 1, and each 200 response
     * increments it.
     */
    private int page = 1;
    private final int pageSize = 20;
    /**
     * Taken from the response meta; it gates both footer clicks and scroll-triggered loading.
     */
    private boolean hasNextPage = true;
    /**
     * Set by onScroll while the last row is in view, and consumed once scrolling goes idle.
     */
    private boolean loadMorePending = false;
    /**
     * False while a request is in flight. requestCoupons does nothing while it is false, so
     * overlapping triggers from refresh, scroll and the footer are dropped rather than queued.
     */
    private boolean notLoading = true;

    /**
     * Created when the activity is constructed on the main thread, so the posted auto refresh runs
     * on the UI thread.
     */
    private Handler handler = new Handler();

    private String query = "";
    private String title = "";
    private String channel = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_optemplate);
        parseIntent();
        initViews();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The q and title extras are URL-decoded. A missing extra becomes "" before decoding,
            // so "a%20b" becomes "a b" and null becomes "".
            query = intent.getStringExtra("q");
            try {
                query = URLDecoder.decode(query == null ? "" : query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            title = intent.getStringExtra("title");
            try {
                title = URLDecoder.decode(title == null ? "" : title, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Unlike q and title, channel is stored without a null default or decoding.
            channel = intent.getStringExtra("channel");
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);

        // An empty title keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryCouponsActivity.this.onBackPressed();
            }
        });

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.fragment_home_category_ptr);
        // Horizontal drags inside the grid then do not start a pull refresh.
        refreshLayout.disableWhenHorizontalMove(true);
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.fragment_home_category_recy);
        // Two columns; bindItemView sizes each image to half the screen width to match.
        gridView.setNumColumns(2);
        gridView.setOnScrollListener(this);
        // 加载更多
        loadMoreView = new CommonLoadMoreView(getActivity());
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same guards as the scroll trigger. After a failure, tapping the footer
                // retries the same page, because page is only advanced on success.
                if (hasNextPage && notLoading) {
                    requestCoupons(false);
                }
            }
        });
        // Hidden until a response arrives or the list is scrolled to its end.
        loadMoreView.setVisibility(View.GONE);
        gridView.addFooterView(loadMoreView);

        adapter = new CouponAdapter(getActivity());
        gridView.setAdapter(adapter);
        // 下拉刷新
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                requestCoupons(true);
            }
        });
        autoRefreshDelayed();
    }

    private void autoRefreshDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts pull-to-refresh programmatically, which calls onRefreshBegin and
                // therefore requests the first page.
                refreshLayout.autoRefresh(false, 200);
            }
        }, 300);
    }

    /**
     * Fetches one page with the current page number. With fromPullRefresh the request restarts at
     * page 1 and a non-empty result replaces the list; otherwise the footer shows loading and new
     * items are appended.
     */
    private void requestCoupons(final boolean fromPullRefresh) {
        if (notLoading) {
            notLoading = false;
            if (fromPullRefresh) {
                page = 1;
            } else {
                loadMoreView.showLoading();
            }
            GetRequest request = HttpClient.getInstance(getApplicationContext()).get()
                    .url(ApiUrls.COUPONS)
                    .addParam("page_size", String.valueOf(pageSize))
                    .addParam("page_no", String.valueOf(page))
                    .addParam("q", query)
                    .addParam("channel", channel)
                    .tag(this);
            request.enqueue(new ResponseCallback<OptemplateBean>() {
                @Override
                public void onSuccess(int code, OptemplateBean result) {
                    try {
                        // The refresh header is closed for every response, including load-more
                        // requests where it was never opened.
                        refreshLayout.refreshComplete();
                        // A non-200 code only re-enables loading below; the list, page and footer
                        // state stay as they were.
                        if (code == 200) {
                            // On the first response the result list is taken as-is. If results are
                            // absent, items stays null, and the next response comes back to this
                            // branch.
                            if (items == null) {
                                items = result.getResults();
                            } else if (result.getResults() != null && result.getResults().size() > 0) {
                                if (fromPullRefresh) {
                                    items = result.getResults();
                                } else {
                                    // Items already in the list are skipped using the bean's
                                    // equals. For example, an item that page 1 and page 2 both
                                    // return appears once.
                                    for (OptemplateBean.ResultsBean newItem : result.getResults()) {
                                        if(!items.contains(newItem)) {
                                            items.add(newItem);
                                        }
                                    }
                                }

                            } else {
                                // An empty page clears the list only on refresh, which then shows
                                // the empty state. An empty load-more page keeps what is already
                                // shown.
                                if (fromPullRefresh) {
                                    items = new ArrayList<>();
                                }
                            }
                            // Incremented after any 200 response, even an empty one. For example,
                            // after refreshing page 1 the next load-more asks for page 2.
                            page = page + 1;
                            // Missing meta is treated as "no next page", which stops further
                            // loading.
                            hasNextPage = result.getMeta() != null && result.getMeta().isHas_next();
                            adapter.notifyDataSetChanged();
                            loadMoreView.setVisibility(View.VISIBLE);
                            if (hasNextPage) {
                                // The footer shows a loading state while more pages remain and a
                                // no-more state on the last page.
                                loadMoreView.showLoading();
                            } else {
                                loadMoreView.showNoMore();
                            }
                        }
                        notLoading = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        notLoading = true;
                    }
                }

                @Override
                public void onFailure(int code, String errorMsg) {
                    // Loading is re-enabled, the header closes and the footer shows its error
                    // state. The page number is unchanged for a retry.
                    notLoading = true;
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
        if (items != null) {
            // Loading the next page waits until scrolling stops after the bottom was reached,
            // rather than firing on every scroll frame.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (loadMorePending) {
                    loadMorePending = false;
                    if (hasNextPage && notLoading) {
                        requestCoupons(false);
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        if (items != null) {
            // The end counts as reached when the last visible position equals the total. For
            // example, first 14 plus 6 visible equals a total of 20, so a load is marked pending.
            // Requiring total > visible means a list that fits on one screen never triggers
            // loading by scroll.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && totalItemCount > visibleItemCount) {
                loadMorePending = true;
            } else {
                loadMorePending = false;
            }

            if (loadMorePending) {
                loadMoreView.setVisibility(View.VISIBLE);
            }
            // Runs on every scroll callback once a response has set items.
            updateEmptyState();
        }
    }

    /**
     * Only when the list is empty and the adapter has already created its empty view, this
     * stretches that view over the grid's remaining height and shows it.
     */
    private void updateEmptyState() {
        if (adapter != null && adapter.emptyView != null) {
            if (items == null || items.isEmpty()) {
                ViewHeightAdjuster.adjustHeightToRemaining(gridView, adapter.emptyView);
                adapter.emptyView.show(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public class CouponAdapter extends BaseAdapter {

        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_LOAD_MORE = 2;
        private static final int TYPE_RESERVED = 3;

        private LayoutInflater inflater;
        public EmptyGuideCommonView emptyView;

        public CouponAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Always reports at least one row, so the blank or empty-state cell has a position to
            // occupy.
            return items == null || items.size() == 0 ? 1 : items.size();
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

        /**
         * Null and empty lists both map to the empty type; any other position gets the load-more
         * type at index items.size() with more pages, or the item type.
         */
        @Override
        public int getItemViewType(int position) {
            if (items == null || items.isEmpty()) {
                return TYPE_EMPTY;
            } else if (items != null && position == items.size() && hasNextPage) {
                return TYPE_LOAD_MORE;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View result;
            // Null means no response has supplied a list yet, so a plain blank view stands in
            // until then.
            if (items == null) {
                result = new View(getActivity());
            } else if (items.isEmpty()) {
                // The empty view is created once and reused. It is public so that updateEmptyState
                // can resize it.
                if (emptyView == null) {
                    emptyView = new EmptyGuideCommonView(getActivity());
                }
                emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
                emptyView.show(true);
                result = emptyView;
            } else {
                result = bindItemView(convertView, position);
            }
            return result;
        }

        /**
         * Uses the view-holder pattern: child views are looked up once per inflated cell and
         * cached in its tag, then reused when the grid recycles the cell.
         */
        private View bindItemView(View convertView, int position) {
            CouponViewHolder holder;
            if (convertView == null) {
                holder = new CouponViewHolder();
                convertView = inflater.inflate(R.layout.item_homecategoryfragment_deal, null);

                holder.titleView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_title);
                holder.priceView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_price);
                holder.volumeView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_volume);
                holder.rateView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate);
                holder.rateLabelView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate_left);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_homecategoryfragment_deal_img);
                // Half the screen width minus 7.5 dp. For example, a 1080 px screen at density 3
                // gives 540 minus about 22 px, so roughly 518 px tall.
                holder.imageView.getLayoutParams().height = DisplayUtils.screenWidth / 2
                        - DisplayUtils.dip2px(getActivity(), 7.5f);
                holder.containerView = convertView.findViewById(R.id.item_homecategoryfragment_deal_container);
                holder.ticketView = (TextView) convertView
                        .findViewById(R.id.item_homecategoryfragment_deal_ticket);
                holder.ticketLayer = (RelativeLayout) convertView
                        .findViewById(R.id.item_homecategoryfragment_deal_ticket_layer);
                convertView.setTag(holder);
            } else {
                holder = (CouponViewHolder) convertView.getTag();
            }
            final OptemplateBean.ResultsBean item = items.get(position);

            // A user_type of 1 puts an icon drawable before the title; any other value shows the
            // plain title.
            if (item.getUser_type() == 1) {
                IconSpans.prependIcon(holder.titleView, R.drawable.icon_tmail, item.getTitle());
            } else {
                holder.titleView.setText(item.getTitle());
            }

            holder.priceView.setText("¥" + item.getUse_quan_price());
            holder.volumeView.setText("月销" + item.getVolume());
            holder.ticketView.setText("在售价¥" + item.getZk_final_price());
            // Recycled cells may carry an earlier label, so it is reset before the branch below
            // decides the text.
            holder.rateLabelView.setText("");

            // Agents see zhuan_price and other users see coupon_price, each with its own
            // one-character label. Both views are hidden when the value is empty, so visibility is
            // set on every bind.
            if (ZerbaApplication.isAgent()) {
                if (!TextUtils.isEmpty(item.getZhuan_price())) {
                    holder.rateView.setVisibility(View.VISIBLE);
                    holder.rateView.setText(item.getZhuan_price());
                    holder.rateLabelView.setVisibility(View.VISIBLE);
                    holder.rateLabelView.setText("赚");
                } else {
                    holder.rateView.setVisibility(View.GONE);
                    holder.rateLabelView.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(item.getCoupon_price())) {
                    holder.rateView.setVisibility(View.VISIBLE);
                    holder.rateView.setText(item.getCoupon_price());
                    holder.rateLabelView.setVisibility(View.VISIBLE);
                    holder.rateLabelView.setText("省");
                } else {
                    holder.rateView.setVisibility(View.GONE);
                    holder.rateLabelView.setVisibility(View.GONE);
                }
            }

            // The listener is set on every bind so that it captures this row's item. Tapping opens
            // the item's URL through UrlRouter, and does nothing when the URL is empty.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("item", String.valueOf(item.getNum_iid()));

                    if (!TextUtils.isEmpty(item.getUrl())) {
                        UrlRouter.openUrl(getActivity().getApplicationContext(), item.getUrl());
                    }
                }
            });
            ImageLoader2.getInstance().load(holder.imageView, item.getPic_url());
            return convertView;
        }

        /**
         * Caches one cell's child views; it is stored in the cell's tag by bindItemView.
         */
        private final class CouponViewHolder {
            public TextView titleView;
            public TextView priceView;
            public TextView volumeView;
            public TextView rateView;
            public TextView rateLabelView;
            public ImageView imageView;
            TextView ticketView;
            public View containerView;
            RelativeLayout ticketLayer;
        }
    }
}
