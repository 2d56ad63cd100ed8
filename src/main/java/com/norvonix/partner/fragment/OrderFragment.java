/*
 * Shows a paged list of orders filtered by the order type passed in the arguments, with
 * pull-to-refresh and load-more at the bottom. loadOrders sends each request and merges the reply
 * into the shared orders list, the page counter and hasNextPage, which the inner adapter reads to
 * decide how many rows exist and whether each row is an order, a footer or an empty view. The
 * first load is a refresh started by an automatic pull shortly after the view is made. Later loads
 * start when scrolling stops with the last row visible. The canLoad flag keeps at most one request
 * in flight.
 */
package com.norvonix.partner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.bean.Order;
import com.norvonix.partner.bean.OrderType;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.util.ViewHeightAdjuster;
import com.norvonix.partner.view.CommonLoadMoreView;
import com.norvonix.partner.view.EmptyGuideCommonView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Read once from the arguments in onCreate; its getType() value becomes the state parameter of
     * every request.
     */
    private OrderType orderType;
    private PtrFrameLayout ptrFrame;
    private OrderListAdapter adapter;
    /**
     * Null until the first successful reply. While null the list shows a blank row, while empty it
     * shows the empty view, and otherwise it shows order rows.
     */
    private List<Order.ResultsBean> orders;
    private ListView listView;
    private int page = 1;
    private CommonLoadMoreView loadMoreView;
    /**
     * Set by onScroll when the last row is visible and consumed by onScrollStateChanged once
     * scrolling goes idle.
     */
    private boolean loadMoreTriggered = false;
    /**
     * False while a request is in flight; every callback branch sets it back to true.
     */
    private boolean canLoad = true;
    /**
     * Copied from the reply's has_next flag; it decides both whether the footer row exists and
     * whether another page may be requested.
     */
    private boolean hasNextPage = true;
    private static final int PAGE_SIZE = 20;
    /**
     * Bound to the looper of the thread that constructs the fragment, and used only to delay the
     * first automatic refresh.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments to hold a serialized OrderType under the key "bean"; a fragment
        // created without arguments gets null from getArguments() and throws here.
        orderType = (OrderType) getArguments().getSerializable("bean");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_list, null);
        // One footer view is made per view creation and returned as the last adapter row whenever
        // hasNextPage is true.
        loadMoreView = new CommonLoadMoreView(getActivity());
        ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.message_ptr_frame);
        listView = (ListView)rootView.findViewById(R.id.message_list_view);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        adapter = new OrderListAdapter(getContext());
        listView.setAdapter(adapter);
        // Every pull, manual or automatic, reloads from page 1.
        ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadOrders(true);
            }
        });
        // Runs 300 ms after the view is built and starts a pull-to-refresh, which reaches
        // loadOrders(true) through the handler above; this is how the first page gets loaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh(false, 200);
            }
        }, 300);
        return rootView;
    }

    private void loadOrders(final boolean isRefresh) {
        // A call made while another request is outstanding is dropped, not queued.
        if (canLoad) {
            canLoad = false;
            // page always holds the next page to request. For example, a refresh sends
            // page_no=1 and leaves page=2 on success, so the following load-more sends
            // page_no=2; a refresh that fails leaves page as it was.
            final int pageNo = isRefresh ? 1 : page;
            // Only load-more shows a spinner in the footer; a refresh relies on the pull header.
            if (!isRefresh) {
                loadMoreView.showLoading();
            }
            // Asks for PAGE_SIZE (20) orders of the chosen state on page pageNo.
            HttpClient.getInstance(getContext()).get().url(ApiUrls.MY_ORDER).addParam("page_size", String.valueOf(PAGE_SIZE)).addParam("page_no", String.valueOf(pageNo)).addParam("state", orderType.getType()).tag(this).enqueue(new ResponseCallback<Order>() {
                @Override
                public void onSuccess(int statusCode, Order data) {
                    // A reply is accepted only with HTTP 200, a body, and a meta code of 0;
                    // anything else goes to the error branch below.
                    if (statusCode == 200 && data != null && data.getMeta().getCode() == 0) {
                        // The first reply is taken whole, even if empty. After that, a non-empty
                        // refresh replaces the list and a non-empty load-more appends to it: with
                        // 20 orders shown, a second page of 15 leaves 35. An empty refresh resets
                        // the list so the empty view shows, while an empty load-more leaves the
                        // list as it is.
                        if (orders == null) {
                            orders = data.getResults();
                        } else if (data.getResults() != null && data.getResults().size() > 0) {
                            if (isRefresh) {
                                orders = data.getResults();
                            } else {
                                orders.addAll(data.getResults());
                            }
                        } else if (isRefresh) {
                            orders = new ArrayList<>();
                        }
                        // The page advances after any accepted reply, including one that brought
                        // no rows.
                        page = pageNo + 1;
                        hasNextPage = data.getMeta().isHas_next();
                        adapter.notifyDataSetChanged();
                        ptrFrame.refreshComplete();
                        if (hasNextPage) {
                            loadMoreView.showLoadMore();
                        } else {
                            loadMoreView.hideFooter();
                        }
                        canLoad = true;
                    } else {
                        // page and orders stay unchanged, so the next load-more asks for the same
                        // page again.
                        canLoad = true;
                        ptrFrame.refreshComplete();
                        loadMoreView.showError();
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // The toast carries the error text and the status code. The list state is left
                    // untouched, so the same page is retried next time.
                    ToastManager.getInstance().showMessage(getContext(), errorMessage + " statusCode=" + statusCode);
                    canLoad = true;
                    ptrFrame.refreshComplete();
                    loadMoreView.showError();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (orders != null && position < orders.size() && orders.get(position) != null) {
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scrolling triggers nothing until the first reply has set orders.
        if (orders != null) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Loading waits for the scroll to settle, so a fling past the end requests one
                    // page rather than one on every scroll frame.
                    if (loadMoreTriggered) {
                        loadMoreTriggered = false;
                        if (hasNextPage && canLoad) {
                            loadOrders(false);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (orders != null) {
            // True when the last row is on screen and the list is longer than the screen. For
            // example, first=15, visible=6 and total=21 give 21 == 21 and 21 > 6. A list of 5 rows
            // that all fit gives 5 > 5, which is false, so a short list never loads more by
            // scrolling.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && totalItemCount > visibleItemCount) {
                loadMoreTriggered = true;
            } else {
                loadMoreTriggered = false;
            }
            updateEmptyState();
        }
    }

    /**
     * Does nothing until getView has created the empty view. After that, while orders is null or
     * empty, it stretches the view to the list's remaining height and shows it; it never hides it.
     */
    private void updateEmptyState() {
        if (adapter != null && adapter.emptyView != null) {
            if (orders == null || orders.isEmpty()) {
                ViewHeightAdjuster.adjustHeightToRemaining(listView, adapter.emptyView);
                adapter.emptyView.show(true);
            }
        }
    }

    /**
     * Reads the fragment's orders, hasNextPage and loadMoreView directly, so the list must be told
     * with notifyDataSetChanged after any of them changes.
     */
    public class OrderListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_LOAD_MORE = 2;
        private static final int TYPE_COUNT = 3;
        /**
         * Created lazily in getView the first time the list is empty, then reused; it is public so
         * updateEmptyState can size it.
         */
        public EmptyGuideCommonView emptyView;

        public OrderListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        // 无数据时显示一个空视图项；有下一页时末尾追加一个加载更多项
        @Override
        public int getCount() {
            // Null or empty data gives a single row. Otherwise 20 orders with a next page give 21
            // rows, and the extra row at position 20 is the footer.
            int size = 1;
            if (orders != null && !orders.isEmpty()) {
                size = 0;
                if (orders != null && orders.size() != 0) {
                    size = orders.size();
                    if (hasNextPage) {
                        size++;
                    }
                }
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            // Indexes orders directly, so it expects a position below orders.size(); the footer
            // and empty rows have no item.
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Separate types mean the convertView handed to bindView was always built from the
            // order row layout.
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Mirrors getView. No data or none loaded gives TYPE_EMPTY, the position just past the
            // last order gives TYPE_LOAD_MORE when a next page exists, and every other position is
            // an order row.
            int type = TYPE_EMPTY;
            if (orders != null && !orders.isEmpty()) {
                if (orders == null || position != orders.size() || !hasNextPage) {
                    type = TYPE_ITEM;
                } else {
                    type = TYPE_LOAD_MORE;
                }
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Before the first reply, the single row is a bare View, so nothing is drawn.
            if (orders == null) {
                view = new View(getContext());
            } else if (orders.isEmpty()) {
                // The empty and footer rows are single shared views returned as they are, ignoring
                // convertView.
                if (emptyView == null) {
                    emptyView = new EmptyGuideCommonView(getContext());
                }
                emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
                emptyView.show(true);
                view = emptyView;
            } else if (orders == null || position != orders.size() || !hasNextPage) {
                view = bindView(convertView, position);
            } else {
                view = loadMoreView;
            }
            return view;
        }

        /**
         * Stored in the row's tag so a recycled row skips the findViewById lookups.
         */
        private final class ViewHolder {
            TextView stateTitle;
            TextView date;
            ImageView pic;
            TextView title;
            TextView orderId;
            TextView payments;
            TextView completionIncome;
            TextView incomeSource;
            TextView incomePre;
            TextView man;
        }

        private View bindView(View convertView, int position) {
            ViewHolder holder;
            // A new row is inflated only when the ListView offers no recycled row of this type.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_order_list, null);
                holder.stateTitle = (TextView) convertView.findViewById(R.id.order_state_title);
                holder.date = (TextView) convertView.findViewById(R.id.order_date);
                holder.pic = (ImageView) convertView.findViewById(R.id.order_pic);
                holder.title = (TextView) convertView.findViewById(R.id.order_title);
                holder.orderId = (TextView) convertView.findViewById(R.id.order_id);
                holder.payments = (TextView) convertView.findViewById(R.id.order_payments);
                holder.completionIncome = (TextView) convertView.findViewById(R.id.completion_income);
                holder.incomeSource = (TextView) convertView.findViewById(R.id.income_source);
                holder.incomePre = (TextView) convertView.findViewById(R.id.income_pre);
                holder.man = (TextView) convertView.findViewById(R.id.order_man);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Any exception while filling, such as from an order without a state, is printed, and
            // the row is returned with whatever fields were set before it.
            try {
                Order.ResultsBean order = orders.get(position);
                holder.date.setText(order.getOrder_date());
                ImageLoader2.getInstance().load(holder.pic, order.getOrder_pic());
                holder.title.setText(order.getTitle());
                holder.orderId.setText("订单号:" + order.getOrder_id());
                holder.payments.setText("¥" + order.getPayments());
                holder.completionIncome.setText(order.getCommission());
                holder.stateTitle.setText(order.getOrder_state().getTitle());
                // Both the text colour and the background colour come from the order's state.
                holder.stateTitle.setTextColor(ColorUtils.parseColor(order.getOrder_state().getText_color()));
                holder.stateTitle.setBackgroundColor(ColorUtils.parseColor(order.getOrder_state().getBg_color()));
                holder.man.setText(order.getIncome_source());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
