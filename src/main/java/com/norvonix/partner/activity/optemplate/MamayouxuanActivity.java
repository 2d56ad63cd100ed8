/*
 * Shows a two-column grid of goods fetched page by page over HTTP, under a header view that loads
 * its own template first. A pull-to-refresh layout drives loading. A delayed automatic refresh on
 * start fires onRefreshBegin, which calls loadData(true); that waits for the header, then requests
 * page one and fills the list. The shared fields page, hasNext, canLoad and results tie the
 * callbacks together: canLoad blocks overlapping requests, and the scroll listener marks when the
 * grid bottom is reached. GoodsAdapter reads the activity's results list directly, so each change
 * to it is followed by notifyDataSetChanged.
 */
package com.norvonix.partner.activity.optemplate;

import android.content.Context;
import android.graphics.Color;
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
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.DisplayUtils;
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

public class MamayouxuanActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private TextView titleView;
    private View backView;
    private PtrClassicFrameLayout ptrLayout;
    private GridViewWithHeaderAndFooter gridView;
    private HomeHeaderView headerView;
    /**
     * Next page number to request. It is reset to 1 on refresh and incremented after each
     * successful 200 response.
     */
    private int page = 1;
    /**
     * Number of items asked for per request, sent as page_size.
     */
    private final int pageSize = 20;
    /**
     * Taken from the last successful response's meta. When false, the footer shows its no-more
     * state and scroll-triggered loads stop.
     */
    private boolean hasNext = true;
    /**
     * Set by onScroll when the last row is visible and the grid is taller than the screen. It is
     * consumed once by onScrollStateChanged when scrolling goes idle.
     */
    private boolean reachedEnd = false;
    private GoodsAdapter adapter;
    /**
     * Null until the first successful response. The scroll callbacks do nothing while it is null.
     */
    private List<OptemplateBean.ResultsBean> results;
    private CommonLoadMoreView loadMoreView;
    /**
     * Guard against overlapping loads. It is cleared when a load starts and set again in onSuccess
     * or onFailure.
     */
    private boolean canLoad = true;
    /**
     * Used only to delay the first automatic refresh.
     */
    private Handler handler  = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optemplate);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("妈妈优选");
        backView = findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.fragment_home_category_ptr);
        ptrLayout.disableWhenHorizontalMove(true);
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.fragment_home_category_recy);
        gridView.setNumColumns(2);
        // The activity itself receives scroll events, and these drive paging through onScroll and
        // onScrollStateChanged.
        gridView.setOnScrollListener(MamayouxuanActivity.this);
        headerView = new HomeHeaderView(getActivity());
        headerView.setBackgroundColor(Color.parseColor("#ffffff"));
        gridView.addHeaderView(headerView);
        // Footer below the grid items. Clicking it loads the next page only when more pages exist
        // and no load is running.
        loadMoreView = new CommonLoadMoreView(getActivity());
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasNext && canLoad) {
                    loadData(false);
                }
            }
        });
        // Hidden until the first successful response or until the bottom of the grid is reached.
        loadMoreView.setVisibility(View.GONE);
        gridView.addFooterView(loadMoreView);
        adapter = new GoodsAdapter(getActivity());
        gridView.setAdapter(adapter);
        // Every pull, manual or automatic, goes through loadData(true), a full reload from page 1.
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData(true);
            }
        });

        autoRefresh();
    }

    private void autoRefresh() {
        // Waits 300 ms after setup before starting the refresh, which triggers onRefreshBegin and
        // so the first load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrLayout.autoRefresh(false, 200);
            }
        }, 300);
    }

    /**
     * The refresh path resets page to 1, loads the header template and fetches goods inside the
     * header's callback. The other path switches the footer to its loading look and fetches the
     * next page of goods.
     */
    private void loadData(final boolean refresh) {
        if (canLoad) {
            // Cleared before any work, so a second pull or scroll during a running load is
            // ignored.
            canLoad = false;
            HomeHeaderView.LoadFinishedListener loadGoods = new HomeHeaderView.LoadFinishedListener() {
                    @Override
                    public void onLoadFinished() {
                        HttpClient.getInstance(MamayouxuanActivity.this.getApplicationContext()).get()
                                .url(ApiUrls.MAMA_YOUXUAN)
                                .addParam("page_size", String.valueOf(pageSize))
                                .addParam("page_no", String.valueOf(page))
                                .tag(this)
                                .enqueue(new ResponseCallback<OptemplateBean>() {
                                    @Override
                                    public void onSuccess(int code, OptemplateBean data) {
                                        try {
                                            ptrLayout.refreshComplete();
                                            // Only code 200 updates the list and paging state.
                                            // Other codes still release canLoad but leave the
                                            // footer untouched.
                                            if (code == 200) {
                                                // The first response takes the returned list as it
                                                // is, even if it is empty.
                                                if (results == null) {
                                                    results = data.getResults();
                                                } else {
                                                    // For later responses, a non-empty page replaces the
                                                    // list on refresh and is otherwise appended with
                                                    // duplicates skipped. contains relies on ResultsBean
                                                    // equality.
                                                    if (data.getResults() != null && data.getResults().size() > 0) {
                                                        if (refresh) {
                                                            results = data.getResults();
                                                        } else {
                                                            for (OptemplateBean.ResultsBean bean : data.getResults()) {
                                                                if (!results.contains(bean)) {
                                                                    results.add(bean);
                                                                }
                                                            }
                                                        }
                                                    } else if (refresh) {
                                                        results = new ArrayList<OptemplateBean.ResultsBean>();
                                                    }
                                                }
                                                // Example: a refresh sets page to 1 and sends
                                                // page_no=1, then page becomes 2 for the next
                                                // request.
                                                page++;
                                                // Paging stops once the server reports no next page.
                                                hasNext = data.getMeta() != null && data.getMeta().isHas_next();
                                                adapter.notifyDataSetChanged();
                                                // After a successful load the footer is shown,
                                                // displaying loading while more pages exist and
                                                // no-more otherwise.
                                                loadMoreView.setVisibility(View.VISIBLE);
                                                if (hasNext) {
                                                    loadMoreView.showLoading();
                                                } else {
                                                    loadMoreView.showNoMore();
                                                }
                                            }
                                            canLoad = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            canLoad = true;
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String errorMsg) {
                                        canLoad = true;
                                        ptrLayout.refreshComplete();
                                        loadMoreView.showError();
                                    }
                                });
                    }
            };
            if (refresh) {
                page = 1;
                // The goods request starts only after the header reports it has finished, so the
                // header and grid always refresh in that order.
                headerView.loadOpTemplate("mamayouxuan", loadGoods);
            } else {
                loadMoreView.showLoading();
                loadGoods.onLoadFinished();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (results != null) {
            // Loading more waits until scrolling stops at the bottom. reachedEnd is cleared first
            // so one stop triggers at most one load.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && reachedEnd) {
                reachedEnd = false;
                if (hasNext && canLoad) {
                    loadData(false);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (results != null) {
            // Example: first 12, visible 8, total 20 gives 12+8=20, so the end is reached. With
            // total 6 and visible 6, total is not greater than visible, so a grid that fits on one
            // screen never counts as reaching the end.
            if (firstVisibleItem + visibleItemCount == totalItemCount
                    && totalItemCount > 0
                    && totalItemCount > visibleItemCount) {
                reachedEnd = true;
            } else {
                reachedEnd = false;
            }
            if (reachedEnd) {
                loadMoreView.setVisibility(View.VISIBLE);
            }
            // Runs on every scroll callback once data exists.
            updateEmptyState();
        }
    }

    // Stretches the empty placeholder over the remaining grid area when there is nothing to show.
    private void updateEmptyState() {
        // Acts only after getView has created emptyView and while there are no results to show.
        if (adapter != null
                && adapter.emptyView != null
                && (results == null || results.isEmpty())) {
            ViewHeightAdjuster.adjustHeightToRemaining(gridView, adapter.emptyView);
            adapter.emptyView.show(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Binds the activity's results to grid cells. Item rows reuse a ViewHolder stored as the row's
     * tag.
     */
    public class GoodsAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_EMPTY = 0;
        private static final int VIEW_TYPE_ITEM = 1;
        private static final int VIEW_TYPE_LOADING = 2;
        private static final int VIEW_TYPE_FOOTER = 3;
        private LayoutInflater inflater;
        public EmptyGuideCommonView emptyView;

        public GoodsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null or empty list gives one cell (blank, or the empty view); otherwise there is one
            // cell per result.
            return MamayouxuanActivity.this.results == null || MamayouxuanActivity.this.results.size() == 0 ? 1 : MamayouxuanActivity.this.results.size();
        }

        @Override
        public Object getItem(int position) {
            // Asked only of item cells; with no results the one cell (blank or empty view) has none.
            return MamayouxuanActivity.this.results.get(position);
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
            // With no results every position gets the empty type. A position equal to
            // results.size() gets the loading type while more pages remain.
            if (results == null || results.isEmpty()) {
                return VIEW_TYPE_EMPTY;
            }
            if (results != null && position == results.size() && hasNext) {
                return VIEW_TYPE_LOADING;
            }
            return VIEW_TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Null results give a plain blank view. An empty list gives the shared placeholder,
            // which is created once and reused.
            if (results == null) {
                view = new View(getActivity());
            } else if (results.isEmpty()) {
                if (emptyView == null) {
                    emptyView = new EmptyGuideCommonView(getActivity());
                }
                emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
                emptyView.show(true);
                view = emptyView;
            } else {
                view = getItemView(convertView, position);
            }
            return view;
        }

        /**
         * Inflates the row and looks up its child views only when there is no recycled view.
         * Recycled rows get their holder back from the tag.
         */
        private View getItemView(View convertView, int position) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_homecategoryfragment_deal, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_title);
                viewHolder.price = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_price);
                viewHolder.volume = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_volume);
                viewHolder.rate = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate);
                viewHolder.rateLeft = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate_left);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.item_homecategoryfragment_deal_img);
                // Image height is half the screen width minus 7.5 dp converted by dpToPx, set once
                // per inflated row.
                viewHolder.image.getLayoutParams().height = DisplayUtils.screenWidth / 2 - DisplayUtils.dpToPx(getActivity(), 7.5f);
                viewHolder.container = convertView.findViewById(R.id.item_homecategoryfragment_deal_container);
                viewHolder.ticket = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_ticket);
                viewHolder.ticketLayer = (RelativeLayout) convertView.findViewById(R.id.item_homecategoryfragment_deal_ticket_layer);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Every field below, including visibility, is set on each bind because recycled rows
            // keep the previous item's state.
            final OptemplateBean.ResultsBean item = MamayouxuanActivity.this.results.get(position);
            // user_type 1 gets an icon drawable placed before the title; other types get plain
            // text.
            if (item.getUser_type() == 1) {
                IconSpans.prependIcon(viewHolder.title, R.drawable.icon_tmail, item.getTitle());
            } else {
                viewHolder.title.setText(item.getTitle());
            }
            viewHolder.price.setText("\u00A5" + item.getUse_quan_price());
            viewHolder.volume.setText("月销" + item.getVolume());
            viewHolder.ticket.setText("在售价\u00A5" + item.getZk_final_price());
            // Cleared first so a recycled row does not keep the previous label.
            viewHolder.rateLeft.setText("");
            // Agents see the zhuan_price value with its label; other users see coupon_price. An
            // empty value hides both rate views.
            if (ZerbaApplication.isAgent()) {
                if (!TextUtils.isEmpty(item.getZhuan_price())) {
                    viewHolder.rate.setVisibility(View.VISIBLE);
                    viewHolder.rate.setText(item.getZhuan_price());
                    viewHolder.rateLeft.setVisibility(View.VISIBLE);
                    viewHolder.rateLeft.setText("赚");
                } else {
                    viewHolder.rate.setVisibility(View.GONE);
                    viewHolder.rateLeft.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(item.getCoupon_price())) {
                    viewHolder.rate.setVisibility(View.VISIBLE);
                    viewHolder.rate.setText(item.getCoupon_price());
                    viewHolder.rateLeft.setVisibility(View.VISIBLE);
                    viewHolder.rateLeft.setText("省");
                } else {
                    viewHolder.rate.setVisibility(View.GONE);
                    viewHolder.rateLeft.setVisibility(View.GONE);
                }
            }
            // The listener is replaced on each bind so it captures this row's item. Clicking an
            // item without a url does nothing.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap params = new HashMap();
                    params.put("item", String.valueOf(item.getNum_iid()));
                    if (!TextUtils.isEmpty(item.getUrl())) {
                        UrlRouter.openUrl(getActivity().getApplicationContext(), item.getUrl());
                    }
                }
            });
            // The image is requested on every bind, so a recycled row's image view is pointed at
            // the current item's picture.
            ImageLoader2.getInstance().load(viewHolder.image, item.getPic_url());
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        private final class ViewHolder {
            public TextView title;
            public TextView price;
            public TextView volume;
            public TextView rate;
            public TextView rateLeft;
            public ImageView image;
            public View container;
            TextView ticket;
            RelativeLayout ticketLayer;
        }
    }
}
