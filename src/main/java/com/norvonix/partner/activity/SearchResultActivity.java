/*
 * Shows a paged, two-column grid of search results for a keyword passed URL-encoded in the "q"
 * extra. onCreate decodes the keyword and builds the grid with a load-more footer. After a delay
 * it starts the pull-to-refresh header, whose refresh loads page one. More pages load when the
 * user stops scrolling at the end or taps the footer. loadResults and the two reply handlers share
 * pageNo, hasNext and the canLoad flag, so loadResults has at most one request out at a time. The
 * results list is read directly by the inner ResultAdapter, which turns it into product cells or a
 * single empty-state cell.
 */
package com.norvonix.partner.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvonix.common.view.GridViewWithHeaderAndFooter;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.SearchResultBean;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.IconSpans;
import com.norvonix.partner.util.UrlEncoder;
import com.norvonix.partner.util.ViewHeightAdjuster;
import com.norvonix.partner.view.CommonLoadMoreView;
import com.norvonix.partner.view.EmptyGuideCommonView;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索结果页
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    private static final String TAG = "SearchResultActivity";
    /**
     * Number of rows asked for per request, sent as page_size.
     */
    private static final int PAGE_SIZE = 20;

    private ResultAdapter resultAdapter;
    /**
     * Null until the first reply with a non-zero count arrives, and the adapter shows no rows for
     * null; an empty list instead makes the adapter show its empty view.
     */
    private List<SearchResultBean.ResultsBean> results;
    private GridViewWithHeaderAndFooter gridView;
    private PtrClassicFrameLayout refreshLayout;
    private LinearLayout titleBar;
    private TextView resultCount;
    private TextView searchEntry;
    private ImageView backButton;

    private CommonLoadMoreView loadMoreView;

    /**
     * Decoded keyword, sent as "q" with every page and shown in searchEntry.
     */
    private String query = "";
    /**
     * Next page to ask for: a refresh resets it to 1, and each reply with a non-zero count raises
     * it by one.
     */
    private int pageNo = 1;

    /**
     * Set by onScroll when the end of the grid is on screen; onScrollStateChanged uses it once
     * scrolling stops and then clears it.
     */
    private boolean atBottom = false;
    /**
     * False while a request is out; both reply handlers set it back to true.
     */
    private boolean canLoad = true;
    /**
     * has_next from the last reply with a non-zero count; both scroll loading and footer taps
     * check it.
     */
    private boolean hasNext = true;

    /**
     * Encodes the keyword before putting it in the extra; parseQuery decodes it.
     */
    public static void start(final Context context, final String keyword) {
        Intent intent = new Intent();
        intent.putExtra("q", UrlEncoder.encode(keyword));
        intent.setClass(context, SearchResultActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        // Runs first so that initViews can put the decoded query into the search box.
        parseQuery();
        initViews();
        bindListeners();
        // initViews posts the same delayed start. A loadResults call made while a request is out
        // returns at the canLoad check.
        hideLoadingDelayed();
    }

    private void parseQuery() {
        try {
            // The keyword arrives URL-encoded (start and the router's links both encode it), for
            // example "%E6%89%8B" is decoded as UTF-8. If decoding throws, the raw extra is used,
            // and that is null when no "q" was passed.
            this.query = URLDecoder.decode(getIntent().getStringExtra("q"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            this.query = getIntent().getStringExtra("q");
        }
    }

    private void initViews() {
        titleBar = (LinearLayout) findViewById(R.id.search_result_titlebar);
        resultCount = (TextView) findViewById(R.id.search_result_nums);
        searchEntry = (TextView) findViewById(R.id.search_result_edt);
        searchEntry.setText(query);
        backButton = (ImageView) findViewById(R.id.profile_back);
        loadMoreView = new CommonLoadMoreView(getContext());
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap loads the next page only when the server reported more and no request is
                // out, so tapping during a load or after the last page does nothing.
                if (hasNext && canLoad) {
                    loadResults(false);
                }
            }
        });
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.message_ptr_frame);
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.message_list_view);
        // Hidden until onScroll first sees the end of the grid.
        loadMoreView.setVisibility(View.GONE);
        gridView.addFooterView(loadMoreView);
        // The grid has two columns; createOrBindView sizes each image from half the screen width
        // to match.
        gridView.setNumColumns(2);
        gridView.setOnScrollListener(this);
        resultAdapter = new ResultAdapter(this);
        gridView.setAdapter(resultAdapter);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                loadResults(true);
            }

            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
                // Returning false stops the user from pulling the header down, so refreshes start
                // only from autoRefresh in hideLoadingDelayed.
                return false;
            }
        });
        hideLoadingDelayed();
    }

    /**
     * Created while the activity's fields are set up on the main thread, so the runnables posted
     * to it run on the UI thread.
     */
    private Handler handler = new Handler();

    private void hideLoadingDelayed() {
        // Hide the footer and start the refresh after a short delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreView.setVisibility(View.GONE);
                // autoRefresh makes the header call onRefreshBegin, which loads page one through
                // loadResults(true).
                refreshLayout.autoRefresh(false, 200);
            }
        }, 300);
    }

    private void bindListeners() {
        searchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reopens the input screen with the current keyword and closes this one, so only
                // one of the two screens stays open.
                SearchActivity.start(getContext(), query);
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    /**
     * Required by View.OnClickListener; every view here has its own listener instead.
     */
    @Override
    public void onClick(final View v) {

    }

    @SuppressLint("SetTextI18n")
    private void onSearchSuccess(final int statusCode, final SearchResultBean searchResultBean, final boolean fromRefresh) {
        canLoad = true;
        // The pull header stops on every reply; a non-200 reply or an unreadable body shows the
        // footer's error, as a failure does.
        refreshLayout.refreshComplete();
        if (statusCode != 200 || searchResultBean == null) {
            loadMoreView.showError();
        }
        // Everything below needs HTTP 200 and a body; otherwise the list, the page number and
        // hasNext stay as they were.
        if (statusCode == 200) {
            if (searchResultBean != null) {
                resultCount.setText("共" + searchResultBean.getMeta().getCount() + "条结果");
                // A zero total hides the whole pull layout together with the grid. In that case
                // pageNo and hasNext are not changed, and the adapter is not notified.
                if (searchResultBean.getMeta().getCount() == 0) {
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    // Clear existed data if we load the list from first page.
                    if (results == null) {
                        // For the first reply with a non-zero count, the page's list becomes
                        // results as it is, even when the reply came from a load-more.
                        results = searchResultBean.getResults();
                    } else {
                        if (searchResultBean.getResults() != null &&
                                searchResultBean.getResults().size() > 0) {
                            if (fromRefresh) {
                                results = searchResultBean.getResults();
                            } else {
                                // Load-more appends: with 20 rows shown and a 20-row page 2,
                                // results grows to 40.
                                results.addAll(searchResultBean.getResults());
                            }
                        } else {
                            if (fromRefresh) {
                                // A refresh that brings no rows leaves an empty list, which
                                // getCount turns into one empty-view row; a load-more that brings
                                // no rows leaves the list alone.
                                results = new ArrayList<>();
                            }
                        }
                    }
                    // Example: a refresh sets pageNo to 1 and sends page_no=1. This reply raises
                    // it to 2, so the next load-more sends page_no=2.
                    pageNo++;
                    hasNext = searchResultBean.getMeta().isHas_next();
                    resultAdapter.notifyDataSetChanged();
                    if (hasNext) {
                        loadMoreView.showLoadMore();
                    } else {
                        loadMoreView.showNoMore();
                    }
                }
            }
        }
    }

    /**
     * Releases canLoad and stops the header as a success does, but leaves results, pageNo and
     * hasNext unchanged, so a later load asks for the same page again.
     */
    private void onSearchFailure(final int statusCode, final String message) {
        canLoad = true;
        refreshLayout.refreshComplete();
        loadMoreView.showError();
    }

    private void loadResults(final boolean fromRefresh) {
        // Drops the call while a request is out; only the reply handlers clear the flag.
        if (!canLoad) {
            return;
        }
        canLoad = false;
        // A refresh starts again at page one without the footer spinner, while a load-more shows
        // the spinner and keeps the current pageNo.
        if (fromRefresh) {
            pageNo = 1;
        } else {
            loadMoreView.showLoading();
        }
        if (ZerbaApplication.isLoggedIn()) {
            //获取推广位id段
            String adId = "";
            try {
                String pid = ZerbaApplication.getPid();
                adId = pid.split("_")[3];
            } catch (Exception e) {
                e.printStackTrace();
                adId = "";
            }
            HttpClient.getInstance(getApplicationContext())
                    .get().setTag(this)
                    .setUrl(ApiUrls.SEARCH)
                    .addParam("page_size", String.valueOf(PAGE_SIZE))
                    .addParam("page_no", String.valueOf(pageNo))
                    .addParam("q", query)
                    .addParam("ad_id", adId)
                    .enqueue(new ResponseCallback<SearchResultBean>() {
                        @Override
                        public void onSuccess(final int statusCode, final SearchResultBean response) {
                            // Errors while applying the reply are printed and dropped; canLoad is
                            // already true by then because onSearchSuccess sets it first.
                            try {
                                onSearchSuccess(statusCode, response, fromRefresh);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(final int statusCode, final String errorMessage) {
                            onSearchFailure(statusCode, errorMessage);
                        }
                    });
        } else {
            // The same request without ad_id, used when no user is logged in.
            HttpClient.getInstance(getApplicationContext())
                    .get().setTag(this)
                    .setUrl(ApiUrls.SEARCH)
                    .addParam("page_size", String.valueOf(PAGE_SIZE))
                    .addParam("page_no", String.valueOf(pageNo))
                    .addParam("q", query)
                    .enqueue(new ResponseCallback<SearchResultBean>() {
                        @Override
                        public void onSuccess(final int statusCode, final SearchResultBean response) {
                            try {
                                onSearchSuccess(statusCode, response, fromRefresh);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(final int statusCode, final String errorMessage) {
                            onSearchFailure(statusCode, errorMessage);
                        }
                    });
        }
    }


    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // Before the first reply with a non-zero count there is nothing to page through.
        if (results != null) {
            // Loads only when scrolling has come to rest at the end; atBottom is cleared first so
            // that one stop triggers at most one load.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atBottom) {
                atBottom = false;
                //if there are more docs.
                if (hasNext && canLoad) {
                    loadResults(false);
                }
            }
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        if (results != null) {
            // The end counts only when the last item is visible, the grid is not empty and its
            // items overflow one screen. For example, first 16 with 6 visible and 22 in total
            // gives 16+6=22 and 22>6, so it counts, while 6 visible out of 6 does not.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount > 0)
                    && (totalItemCount > visibleItemCount)) {
                atBottom = true;
            } else {
                atBottom = false;
            }
            if (atBottom) {
                // The footer is only ever shown here, so once it appears it stays visible.
                loadMoreView.setVisibility(View.VISIBLE);
            }
            // Checked on every scroll callback, so the empty view is resized as soon as it exists.
            showEmptyIfNeeded();
        }
    }

    /**
     * Acts only after getView has built the empty view, which happens only for an empty list; it
     * stretches that view over the height left in the grid and shows it.
     */
    private void showEmptyIfNeeded() {
        if (resultAdapter != null && resultAdapter.emptyView != null) {
            if (results == null || results.isEmpty()) {
                ViewHeightAdjuster.adjustHeightToRemaining(gridView, resultAdapter.emptyView);
                resultAdapter.emptyView.show(true);
            }
        }
    }

    // 自定义ListItem适配器
    public class ResultAdapter extends BaseAdapter {
        private LayoutInflater inflater; //视图容器
        /**
         * Built by getView on the first bind of an empty list and reused after that;
         * showEmptyIfNeeded reads it from the activity.
         */
        public EmptyGuideCommonView emptyView;

        //实现构造函数
        public ResultAdapter(final Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { //决定ListView有多少行
            // A null list counts as zero rows; an empty list as the one row of its empty view.
            return results == null ? 0 : results.isEmpty() ? 1 : results.size();
        }

        @Override
        public Object getItem(final int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View contentView, final ViewGroup parent) {
            View view = null;
            // If we don't have any item, we show nothing.
            if (results == null) {
                view = new View(getContext());
            } else {
                // We show an empty view if the list is empty.
                if (results.isEmpty()) {
                    if (emptyView == null) {
                        emptyView = new EmptyGuideCommonView(getContext());
                    }
                    // The type and visibility are set on every bind, so a reused empty view is
                    // shown again.
                    emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
                    emptyView.show(true);
                    view = emptyView;
                } else {
                    // Really got something.
                    view = createOrBindView(contentView, position);
                }
            }
            return view;
        }


        /**
         * View-holder binding: a new cell is inflated and its child views are stored once in a
         * ViewHolder tag, and a recycled cell reuses that holder. Its texts, label and image are
         * set again so that values from the previous item do not remain.
         */
        private View createOrBindView(final View view, final int index) {
            ViewHolder holder;
            View contentView = view;
            if (view == null) {
                holder = new ViewHolder();
                contentView = inflater.inflate(R.layout.item_homecategoryfragment_deal, null);
                holder.titleView = (TextView) contentView.findViewById(R.id.item_homecategoryfragment_deal_title);
                holder.priceView = (TextView) contentView.findViewById(R.id.item_homecategoryfragment_deal_price);
                holder.volumeView = (TextView) contentView.findViewById(R.id.item_homecategoryfragment_deal_volume);
                holder.rateView = (TextView) contentView.findViewById(R.id.item_homecategoryfragment_deal_rate);
                holder.rateLabelView = (TextView) contentView.findViewById(R.id.item_homecategoryfragment_deal_rate_left);
                holder.imageView = (ImageView) contentView.findViewById(R.id.item_homecategoryfragment_deal_img);
                // Image height is half the screen width minus 7.5 dp in pixels; on a 1080 px wide
                // screen that is 540 px minus the pixel size of 7.5 dp.
                holder.imageView.getLayoutParams().height = (DisplayUtils.screenWidth / 2) - DisplayUtils.dip2px(getContext(), 7.5f);
                holder.containerView = contentView.findViewById(R.id.item_homecategoryfragment_deal_container);
                holder.ticketView = (TextView) contentView.findViewById(R.id.item_homecategoryfragment_deal_ticket);
                holder.ticketLayerView = (RelativeLayout) contentView.findViewById(R.id.item_homecategoryfragment_deal_ticket_layer);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            final SearchResultBean.ResultsBean item = results.get(index);
            // user_type 1 puts an icon in front of the title; other types show plain text.
            if (item.getUser_type() == 1) {
                IconSpans.prependIcon(holder.titleView, R.drawable.icon_tmail, item.getTitle());
            } else {
                holder.titleView.setText(item.getTitle());
            }
            holder.priceView.setText("¥" + item.getUse_quan_price());
            holder.volumeView.setText("月销" + item.getVolume() + "件");
            holder.ticketView.setText("在售价"+"¥"+item.getZk_final_price());
            // Cleared first because a recycled cell may still carry its previous item's label.
            holder.rateLabelView.setText("");
            // Agents see the getZhuan_price value with the "赚" label, and others see the
            // getCoupon_price value with the "省" label; an empty value hides the label and blanks
            // the number.
            if (ZerbaApplication.isAgent()) {
                if (!TextUtils.isEmpty(item.getZhuan_price())) {
                    holder.rateView.setText(item.getZhuan_price());
                    holder.rateLabelView.setVisibility(View.VISIBLE);
                    holder.rateLabelView.setText("赚");
                } else {
                    holder.rateView.setText("");
                    holder.rateLabelView.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(item.getCoupon_price())) {
                    holder.rateView.setText(item.getCoupon_price());
                    holder.rateLabelView.setVisibility(View.VISIBLE);
                    holder.rateLabelView.setText("省");
                } else {
                    holder.rateView.setText("");
                    holder.rateLabelView.setVisibility(View.GONE);
                }
            }
            // Each bind sets a new listener that captures this cell's item, so a recycled cell
            // opens the item it now shows.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("item", String.valueOf(item.getNum_iid()));
                    // Logs a clk_item analytics event with the item's num_iid before routing.
                    MobclickAgent.onEvent(getContext(), "clk_item", hashMap);
                    // An item without a url is still counted but opens nothing.
                    if (!TextUtils.isEmpty(item.getUrl())) {
                        UrlRouter.openUrl(getContext().getApplicationContext(), item.getUrl());
                    }
                }
            });
            // The image is requested on every bind, including for recycled cells.
            ImageLoader2.getInstance().load(holder.imageView, item.getPic_url());
            return contentView;
        }

        /**
         * Child views of one grid cell, stored as the cell's tag by createOrBindView.
         */
        private final class ViewHolder {
            public TextView titleView;
            public TextView priceView;
            public TextView volumeView;
            public TextView rateView;
            public TextView rateLabelView;
            public ImageView imageView;
            TextView ticketView;
            public View containerView;
            RelativeLayout ticketLayerView;
        }
    }


}
