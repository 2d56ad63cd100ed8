/*
 * Shows a pull-to-refresh, two-column grid of brand sale items loaded page by page from
 * BRAND_COUPONS, with a header picture taken from the response meta. A pull-to-refresh reloads
 * page 1 and replaces the list, and one refresh also fires automatically at start. Reaching the
 * bottom by scrolling, or tapping the footer, appends the next page. The fields page, hasNext and
 * canLoad are shared by every path: canLoad allows only one request at a time, page holds the next
 * page to ask for, and hasNext stops further loads once the server reports no more. ItemAdapter
 * renders the shared items list directly.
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
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.api.ApiUrls;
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

/**
 * 品牌特卖
 */

public class PinpaitemaiActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private TextView titleView;
    private View backButton;

    private PtrClassicFrameLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;

    private ItemAdapter adapter;
    /**
     * Shared with ItemAdapter, which reads it on every call. It stays null until a response
     * supplies results, and the scroll callbacks ignore events while it is null.
     */
    private List<OptemplateBean.ResultsBean> items;

    /**
     * Number of the next page to request, starting at 1. It is reset to 1 on refresh and
     * incremented after each status-200 response with a body, so a good page 1 makes the next
     * load-more ask for page 2.
     */
    private int page = 1;
    private final int pageSize = 20;
    /**
     * Taken from meta.has_next of the last response. It is false when meta is absent, which blocks
     * both scroll and footer triggered loads.
     */
    private boolean hasNext = true;
    private CommonLoadMoreView loadMoreView;
    /**
     * Set by onScroll when the last row is visible, and consumed by onScrollStateChanged once
     * scrolling goes idle.
     */
    private boolean scrolledToEnd = false;
    /**
     * One-request-at-a-time guard. It is cleared when a request starts and set back by the
     * response callbacks, so refresh or load-more calls that overlap are dropped, not queued.
     */
    private boolean canLoad = true;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run on
     * that thread.
     */
    private Handler handler = new Handler();
    private HomeHeaderView headerView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optemplate);

        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("大牌特卖");

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.fragment_home_category_ptr);
        refreshLayout.disableWhenHorizontalMove(true);
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.fragment_home_category_recy);
        // Two columns; the image height computed in bindView assumes this half-screen column
        // width.
        gridView.setNumColumns(2);
        gridView.setOnScrollListener(this); // 方便监控滚动到底部
        // The header stays without a picture until onSuccess passes it the meta picture's url and
        // size.
        headerView = new HomeHeaderView(getContext());
        gridView.addHeaderView(headerView);

        loadMoreView = new CommonLoadMoreView(getContext());
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasNext && canLoad) { // 点击底部加载更多
                    loadData(false);
                }
            }
        });
        // Hidden until the first successful response, or until onScroll reaches the bottom.
        loadMoreView.setVisibility(View.GONE);
        gridView.addFooterView(loadMoreView);

        adapter = new ItemAdapter(getContext());
        gridView.setAdapter(adapter);

        // Every refresh, manual or from autoRefresh, goes through loadData(true).
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData(true);
            }
        });

        autoRefresh();
    }

    private void autoRefresh() {
        // 自动刷新
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after initViews and starts a refresh cycle on the layout. Its
                // onRefreshBegin performs the first page load, so the grid stays empty until that
                // response.
                refreshLayout.autoRefresh(false, 200);
            }
        }, 300L);
    }

    /**
     * Requests pageSize items for the current page and merges them into items. With refresh true
     * it restarts at page 1 and replaces the list; with false it appends and shows the footer's
     * loading state. Nothing happens while another request holds canLoad.
     */
    private void loadData(final boolean refresh) {
        if (canLoad) {
            // Cleared before sending, so scroll and click triggers that arrive meanwhile are
            // ignored.
            canLoad = false;

            if (refresh) {
                // 下拉刷新时从第一页重新加载
                page = 1;
            } else {
                loadMoreView.showLoading();
            }

            // Paging values are sent as strings, e.g. page_size=20 and page_no=3 for the third
            // page.
            HttpClient.getInstance(getApplicationContext()).get().url(ApiUrls.BRAND_COUPONS)
                    .addParam("page_size", pageSize + "")
                    .addParam("page_no", page + "")
                    .tag(this)
                    .enqueue(new ResponseCallback<OptemplateBean>() {
                        @Override
                        public void onSuccess(int statusCode, OptemplateBean result) {
                            try {
                                refreshLayout.refreshComplete();
                                if (statusCode == 200 && result != null) {
                                    if (result.getMeta() != null && result.getMeta().getPic() != null) {
                                        headerView.showPicContainer(result.getMeta().getPic().getPic_url(), result.getMeta().getPic().getWidth(), result.getMeta().getPic().getHeight());
                                    }
                                    // First data: results is taken as-is. If it is null, items
                                    // stays null and the next response comes through this branch
                                    // again.
                                    if (items == null) {
                                        items = result.getResults();
                                    } else {
                                        // Later responses: empty or missing results leave the list
                                        // unchanged on load-more, but clear it on refresh.
                                        if (result.getResults() != null && result.getResults().size() > 0) {
                                            if (refresh) {
                                                items = result.getResults();
                                            } else {
                                                for (OptemplateBean.ResultsBean newItem : result.getResults()) {
                                                    // Skips entries already present according to
                                                    // ResultsBean.equals, so overlapping pages add no
                                                    // duplicate rows.
                                                    if (!items.contains(newItem)) {
                                                        items.add(newItem);
                                                    }
                                                }
                                            }
                                        } else if (refresh) {
                                            items = new ArrayList<OptemplateBean.ResultsBean>();
                                        }
                                    }
                                    // Advanced on every status-200 response, even one with no
                                    // results.
                                    page++;
                                    // 根据服务端返回的has_next判断是否还有下一页
                                    hasNext = result.getMeta() != null && result.getMeta().isHas_next();

                                    // The adapter reads items directly, so this notify is what
                                    // makes a replacement or append appear.
                                    adapter.notifyDataSetChanged();
                                    // After any successful load the footer shows loading while
                                    // more pages exist, or a no-more state at the end.
                                    loadMoreView.setVisibility(View.VISIBLE);
                                    if (hasNext) {
                                        loadMoreView.showLoading();
                                    } else {
                                        loadMoreView.showNoMore();
                                    }
                                }
                                // Also reached when status is not 200 or result is null, so such a
                                // response still unlocks loading.
                                canLoad = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error) {
                            // page is not advanced here, so the next attempt, such as a footer
                            // tap, asks for the same page again.
                            canLoad = true;
                            refreshLayout.refreshComplete();
                            loadMoreView.showError();
                        }
                    });
        }
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Starts load-more once a drag or fling ends at the bottom, still subject to hasNext and
     * canLoad.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (items != null) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // The flag is cleared whether or not a load starts, so onScroll must see the
                // bottom again before the next idle can load.
                if (scrolledToEnd) {
                    // 由滑动到最底部触发的加载更多
                    scrolledToEnd = false;
                    if (hasNext && canLoad) {
                        loadData(false);
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (items != null) {
            // Bottom means the last position is visible and the content is taller than the view.
            // E.g. first 8, visible 4, total 12 qualifies, while first 0, visible 5, total 5 does
            // not, since nothing can scroll.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0 && totalItemCount > visibleItemCount) {
                // 因为有些数据填不满一个visibleItemCount，此时滑不动，就不应该需要加载更多

                // 滚动到底部了，但不一定是由手指滑动触发的，所以真正的触发逻辑放在onScrollStateChanged里面
                scrolledToEnd = true;
            } else {
                scrolledToEnd = false;
            }
            if (scrolledToEnd) {
                // Only ever shows the footer; scrolling away does not hide it again.
                loadMoreView.setVisibility(View.VISIBLE);
            }
            // Runs on every scroll callback once items exist.
            refreshEmptyState();
        }
    }

    /**
     * Stretches the adapter's empty view to the grid's remaining height and shows it. This only
     * happens when the list is null or empty and getView has already created that view.
     */
    private void refreshEmptyState() {
        if (adapter != null && adapter.emptyView != null && (items == null || items.isEmpty())) {
            ViewHeightAdjuster.adjustHeightToRemaining(gridView, adapter.emptyView);
            adapter.emptyView.show(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Turns the activity's items into grid cells, reading the outer fields items and hasNext
     * directly instead of keeping its own copy.
     */
    public class ItemAdapter extends BaseAdapter {
        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_LOADING = 2;
        private static final int TYPE_FOOTER = 3;

        private LayoutInflater inflater;
        /**
         * Created lazily by getView and read by refreshEmptyState; null until then.
         */
        public EmptyGuideCommonView emptyView;

        public ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One cell (blank, or the empty view) for a null or empty list, otherwise one cell per
            // item.
            return items == null || items.size() == 0 ? 1 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids shift whenever the list is replaced.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Every value from getItemViewType must stay below this count; the values it returns,
            // 0 to 2, do.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (items == null || items.isEmpty()) {
                return TYPE_EMPTY;
            }
            if (items != null && position == items.size() && hasNext) {
                return TYPE_LOADING;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Blank placeholder returned while no data has arrived.
            if (items == null) {
                return new View(getContext());
            }
            if (items.isEmpty()) {
                if (emptyView == null) {
                    emptyView = new EmptyGuideCommonView(getContext());
                }
                // The same empty view instance is reused and reconfigured on every call.
                emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);

                // 不要忘记调用show方法显示
                emptyView.show(true);

                return emptyView;
            }
            return bindView(convertView, position);
        }

        /**
         * Holder pattern: child views are looked up once per inflated row and cached in its tag. A
         * recycled row keeps the text and visibility the previous item left, so each shown field
         * is set again below.
         */
        private View bindView(View convertView, int position) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_homecategoryfragment_deal, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_title);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_price);
                viewHolder.volumeView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_volume);
                viewHolder.rateView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate);
                viewHolder.rateLeftView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate_left);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_homecategoryfragment_deal_img);
                // Image height is half the screen width minus 7.5 dp. E.g. a 1080 px screen at 3x
                // density, where dpToPx returns 23, gives 540 - 23 = 517 px.
                viewHolder.imageView.getLayoutParams().height = DisplayUtils.screenWidth / 2 - DisplayUtils.dpToPx(getContext(), 7.5f);
                viewHolder.containerView = convertView.findViewById(R.id.item_homecategoryfragment_deal_container);
                viewHolder.ticketView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_ticket);
                viewHolder.ticketLayerView = (RelativeLayout) convertView.findViewById(R.id.item_homecategoryfragment_deal_ticket_layer);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final OptemplateBean.ResultsBean item = items.get(position);
            // user_type 1 gets the icon_tmail drawable placed before the title; any other value
            // shows the title alone.
            if (item.getUser_type() == 1) {
                IconSpans.prependIcon(viewHolder.titleView, R.drawable.icon_tmail, item.getTitle());
            } else {
                viewHolder.titleView.setText(item.getTitle());
            }
            viewHolder.priceView.setText("¥" + item.getUse_quan_price());
            viewHolder.volumeView.setText("月销" + item.getVolume());
            viewHolder.ticketView.setText("在售价¥" + item.getZk_final_price());
            // Cleared so text from a recycled row does not linger when a branch below hides this
            // view.
            viewHolder.rateLeftView.setText("");

            // Agents see zhuan_price labelled 赚, others see coupon_price labelled 省; an empty
            // value hides both rate views.
            if (ZerbaApplication.isAgent()) {
                if (!TextUtils.isEmpty(item.getZhuan_price())) {
                    viewHolder.rateView.setVisibility(View.VISIBLE);
                    viewHolder.rateView.setText(item.getZhuan_price());
                    viewHolder.rateLeftView.setVisibility(View.VISIBLE);
                    viewHolder.rateLeftView.setText("赚");
                } else {
                    viewHolder.rateView.setVisibility(View.GONE);
                    viewHolder.rateLeftView.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(item.getCoupon_price())) {
                    viewHolder.rateView.setVisibility(View.VISIBLE);
                    viewHolder.rateView.setText(item.getCoupon_price());
                    viewHolder.rateLeftView.setVisibility(View.VISIBLE);
                    viewHolder.rateLeftView.setText("省");
                } else {
                    viewHolder.rateView.setVisibility(View.GONE);
                    viewHolder.rateLeftView.setVisibility(View.GONE);
                }
            }

            // Clicks are handled on the inner container. The captured final item ties each
            // listener to this row's current data, and a row with an empty url does nothing on
            // click.
            viewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("item", String.valueOf(item.getNum_iid()));
                    if (!TextUtils.isEmpty(item.getUrl())) {
                        UrlRouter.openUrl(getContext().getApplicationContext(), item.getUrl());
                    }
                }
            });
            // Issued on every bind, so a recycled row's ImageView is pointed at the new item's
            // pic_url.
            ImageLoader2.getInstance().load(viewHolder.imageView, item.getPic_url());
            return convertView;
        }

        /**
         * Caches one inflated row's child views; a single instance per row is stored as the row's
         * tag.
         */
        private final class ViewHolder {
            public TextView titleView;
            public TextView priceView;
            public TextView volumeView;
            public TextView rateView;
            public TextView rateLeftView;
            public ImageView imageView;
            public View containerView;
            TextView ticketView;
            RelativeLayout ticketLayerView;
        }

    }
}
