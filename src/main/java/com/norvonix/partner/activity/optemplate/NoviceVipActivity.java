/*
 * Shows a one-column, paged list of deal items from the novice optemplate endpoint in a
 * pull-to-refresh frame, with a header that can show a picture taken from each response's meta.
 * initViews builds the grid, header, footer and adapter, installs the refresh handler, and then
 * posts refreshLater. loadData issues one GET at a time for both refreshes and next pages;
 * canRequest blocks overlapping calls until the callback restores it. On success the callback
 * updates the header picture, merges rows into items, advances pageNo, copies hasNextPage and
 * switches the footer between loading and no-more. Scroll callbacks detect reaching the end and
 * trigger the next page once scrolling stops, while VipAdapter renders straight from the
 * activity's items.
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
 * Of the three listener interfaces, only the scroll one is registered and does work; onClick and
 * onItemClick are empty.
 */
public class NoviceVipActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private TextView titleView;
    private View backButton;

    /**
     * Page number sent as page_no, counting from 1. A refresh resets it to 1, and each successful
     * response with a body adds one, so after two pages it holds 3.
     */
    private int pageNo = 1;
    /**
     * Fixed rows per request, sent as page_size.
     */
    private final int pageSize = 20;

    /**
     * Rows shown by the adapter. It stays null until the first successful response; null and empty
     * lead to different views in getView.
     */
    private List<OptemplateBean.ResultsBean> items;
    /**
     * Updated from response meta after each successful load; the footer click and the scroll path
     * request more only while it is true.
     */
    private boolean hasNextPage = true;
    /**
     * True when the last row is on screen and the list is taller than the screen; cleared once
     * onScrollStateChanged sees idle.
     */
    private boolean atListEnd = false;
    /**
     * False while a request is in flight. Both callbacks set it back to true, the success one at
     * the end of its try block or in its catch.
     */
    private boolean canRequest = true;

    private PtrClassicFrameLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    private HomeHeaderView headerView;
    private CommonLoadMoreView loadMoreView;
    private VipAdapter adapter;

    /**
     * Created with the activity on the main thread and used only to delay refreshLater's work.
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
        titleView.setText("新VIP专享");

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
        // One column turns the grid into a full-width list of deal rows.
        gridView.setNumColumns(1);
        gridView.setOnScrollListener(this);

        headerView = new HomeHeaderView(getContext());
        // Added before setAdapter so the header sits above the adapter's rows and the footer below
        // them.
        gridView.addHeaderView(headerView);

        loadMoreView = new CommonLoadMoreView(getContext());
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the footer act as a manual retry or next-page button, guarded the same way
                // as the scroll path.
                if (hasNextPage && canRequest) {
                    loadData(false);
                }
            }
        });
        // Hidden at start; the success callback or an end-of-list scroll makes it visible.
        loadMoreView.setVisibility(View.GONE);
        gridView.addFooterView(loadMoreView);

        adapter = new VipAdapter(getContext());
        gridView.setAdapter(adapter);

        // A pull always reloads from page 1 by calling loadData(true).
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
        // Delays the refreshLayout call by 300 ms, so it runs on the main thread after onCreate
        // has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(false, 200);
            }
        }, 300);
    }


    /**
     * Requests page pageNo, or page 1 when refresh is true. A call that arrives while another
     * request is pending is ignored rather than queued. Example: with pageNo=3 and no request
     * pending, loadData(false) shows the footer spinner and sends page_no=3.
     */
    private void loadData(final boolean refresh) {
        if (canRequest) {
            canRequest = false;

            if (refresh) {
                // Refresh only resets the page here; the header is updated from each response's
                // meta instead.
                pageNo = 1;
            } else {
                // Only next-page loads show the footer spinner; a refresh relies on the pull
                // frame.
                loadMoreView.showLoading();
            }

            // page_no is captured while the request is built, which is why the reset above must
            // come first.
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
                        // Called first on every success callback, before any status or body
                        // checks.
                        refreshLayout.refreshComplete();
                        // A non-200 status or a null body skips all list and paging updates;
                        // canRequest is still restored below.
                        if (statusCode == 200) {
                            if (response != null) {

                                // Runs on every successful response, refresh or next page, before
                                // the rows are merged. When meta or its pic is missing, the header
                                // keeps whatever it showed before.
                                if (response.getMeta() != null && response.getMeta().getPic() != null) {
                                    headerView.showPicContainer(response.getMeta().getPic().getPic_url(), response.getMeta().getPic().getWidth(), response.getMeta().getPic().getHeight());
                                }

                                // The first response becomes the list directly, even when it is
                                // null or empty.
                                if (items == null) {
                                    items = response.getResults();
                                } else {
                                    // When rows arrive later, a refresh replaces the list and
                                    // paging appends only rows not already found by contains.
                                    // Example: page 2 returning one row already shown adds just
                                    // the other rows.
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
                                        // An empty refresh clears the list so the empty-state view
                                        // appears; an empty next page changes nothing.
                                        if (refresh) {
                                            //response an empty results when refreshing, we clear the data
                                            items = new ArrayList<>();
                                        }
                                    }
                                }

                                // Advances even when the page brought no rows, as long as the body
                                // was non-null.
                                pageNo++;
                                // This value selects the footer state just below.
                                hasNextPage = response.getMeta() != null && response.getMeta().isHas_next();
                                // Needed after every change to items, because the adapter reads
                                // that list directly.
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
                    // canRequest is restored so the error footer's click can retry. pageNo is
                    // unchanged, so the retry repeats the failed page.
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
        // Waits for idle after reaching the end, so a fling that passes the end triggers at most
        // one request; the flag is then cleared until onScroll sets it again.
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
            // Requires the last row to be visible and more rows than fit on screen. Example:
            // first=10, visible=8, total=18 counts as the end; first=0, visible=7, total=7 does
            // not, so a list that fits on screen never auto-loads.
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
            // Runs on every scroll callback once items is non-null.
            updateEmptyState();
        }
    }

    /**
     * Does nothing until the adapter has built emptyView on an empty render, and then only while
     * there is no data.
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
     * Draws rows straight from the enclosing activity's items and hasNextPage;
     * notifyDataSetChanged is how it learns of changes.
     */
    public class VipAdapter extends BaseAdapter {
        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;
        private static final int TYPE_LOADING = 3;

        /**
         * Built lazily the first time getView sees an empty list and reused afterwards.
         * updateEmptyState reads it and treats null as not yet rendered.
         */
        public EmptyGuideCommonView emptyView;

        private LayoutInflater inflater;

        public VipAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One row (blank, or the empty view) for both null and empty; otherwise exactly one row
            // per item.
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
            // No data gives TYPE_EMPTY. Position items.size() with more pages gives TYPE_FOOTER,
            // and anything else gives TYPE_ITEM.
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
         * Inflates and caches the holder only for a fresh row, then rebinds every view from the
         * item. Each visibility and text change needs a matching reset in the other branch, since
         * recycled rows keep the previous state.
         */
        private View bindItem(View itemView, int position) {

            VipViewHolder holder;
            if (itemView == null) {
                holder = new VipViewHolder();

                // A null parent means the XML root's layout params are dropped on inflation.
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
                holder = (VipViewHolder) itemView.getTag();
            }

            final OptemplateBean.ResultsBean item = items.get(position);

            // Only the first row shows tuijianLayout; other rows hide it, which also undoes it on
            // a recycled first row.
            if (position == 0) {
                holder.tuijianLayout.setVisibility(View.VISIBLE);
            } else {
                holder.tuijianLayout.setVisibility(View.GONE);
            }

            // A user_type of 1 gets icon_tmail drawn before the title through IconSpans; any other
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

            holder.ticketText.setText("在售价¥" + item.getZk_final_price());

            // Rate
            holder.rateLeftText.setText("");

            // isAgent chooses between zhuan_price and coupon_price, each with its own label. When
            // the chosen value is empty, both rate views are set to GONE.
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

            // The listener is replaced on every bind so it refers to this row's item; items
            // without a url do nothing when tapped.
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

            // Picture loading starts on each bind, so a recycled row requests the new item's
            // picture.
            ImageLoader2.getInstance()
                    .load(holder.picView, item.getPic_url());

            // The prefixed reason line appears only for a non-empty item_description and is
            // otherwise cleared and hidden.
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
         * Caches the row's child views, looked up once when the row is inflated and kept in its
         * tag.
         */
        private final class VipViewHolder {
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
