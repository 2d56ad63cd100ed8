/*
 * Shows a two-column grid of deals loaded page by page from ApiUrls.JIUK, with pull-to-refresh and
 * loading of further pages on scroll. initViews builds the grid with a header, a load-more footer
 * and the adapter, then posts a delayed auto-refresh that makes the first request. loadData owns
 * the paging state: notLoading lets only one request run at a time, pageNo moves forward after
 * each successful response, and hasNext comes from the response meta. onScroll marks when the
 * bottom is reached, and onScrollStateChanged turns that mark into a load-more call once scrolling
 * stops. The inner adapter reads the shared results list directly.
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
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.IconSpans;
import com.norvonix.partner.util.ViewHeightAdjuster;
import com.norvonix.partner.view.CommonLoadMoreView;
import com.norvonix.partner.view.EmptyGuideCommonView;
import com.norvonix.partner.view.HomeHeaderView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JiukuaijiuActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	// 头部布局
	private HomeHeaderView headerView;
	/**
	 * Pull-to-refresh container. Its handler calls loadData(true), and both the success and
	 * failure callbacks call refreshComplete to end the refresh.
	 */
	private PtrClassicFrameLayout ptrLayout;
	private GridViewWithHeaderAndFooter gridView;

	private TextView titleView;
	private View backView;

	/**
	 * Footer under the grid. Clicking it retries load-more, for example after showError, but only
	 * while hasNext is set and no request is pending.
	 */
	private CommonLoadMoreView loadMoreView;

	private DealAdapter adapter;

	// 页码
	private int pageNo = 1;

	/**
	 * Sent as page_size on every request.
	 */
	private final int pageSize = 20;

	// 是否有下一页
	private boolean hasNext = true;

	// 置底flag
	private boolean atBottom = false;

	// 网络请求flag
	private boolean notLoading = true;

	/**
	 * Shared with the adapter. It stays null until a successful response with results arrives, and
	 * the adapter draws a blank cell while it is null. An empty list means the server returned
	 * nothing, and the adapter then shows the empty view.
	 */
	private List<OptemplateBean.ResultsBean> results;

	/**
	 * Built while the activity is constructed, so the posted refresh runs on that thread's looper.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_optemplate);
		initViews();
	}

	private void initViews() {

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("9.9包邮");

		backView = findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.fragment_home_category_ptr);
		// Horizontal drags are not taken as a pull-down, so sideways gestures inside the grid or
		// header are left alone.
		ptrLayout.disableWhenHorizontalMove(true);

		gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.fragment_home_category_recy);
		// Two columns here match bindView, which sizes each image to about half the screen width.
		gridView.setNumColumns(2);
		gridView.setOnScrollListener(this);

		headerView = new HomeHeaderView(getContext());
		gridView.addHeaderView(headerView);

		loadMoreView = new CommonLoadMoreView(getContext());
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (JiukuaijiuActivity.this.hasNext && JiukuaijiuActivity.this.notLoading) {
					loadData(false);
				}
			}
		});
		// Hidden until the first successful response or until onScroll sees the bottom.
		loadMoreView.setVisibility(View.GONE);
		gridView.addFooterView(loadMoreView);

		adapter = new DealAdapter(getContext());
		gridView.setAdapter(adapter);

		// Both a manual pull and the scheduled autoRefresh reach loadData(true) through this
		// handler.
		ptrLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadData(true);
			}
		});

		scheduleRefresh();
	}

	/**
	 * Waits 300 ms after setup and then starts the refresh from code, passing 200 as the duration.
	 * That fires onRefreshBegin, which makes the first page request.
	 */
	private void scheduleRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				JiukuaijiuActivity.this.ptrLayout.autoRefresh(false, 200);
			}
		}, 300);
	}

	/**
	 * Any call made while a request is pending is dropped without effect, whether it is a refresh
	 * or a load-more.
	 */
	private void loadData(final boolean isRefresh) {
		if (notLoading) {
			notLoading = false;
			if (isRefresh) {
				// A refresh restarts at page 1. Load-more reuses the pageNo that the previous
				// success already advanced.
				pageNo = 1;
			} else {
				loadMoreView.showLoading();
			}
			HttpClient.getInstance(getApplicationContext()).get()
					.url(ApiUrls.JIUK)
					.addParam("page_size", String.valueOf(pageSize))
					.addParam("page_no", String.valueOf(pageNo))
					.tag(this)
					.enqueue(new ResponseCallback<OptemplateBean>() {

						@Override
						public void onSuccess(int statusCode, OptemplateBean response) {
							try {
								ptrLayout.refreshComplete();
								// A non-200 status or a null body leaves results, pageNo and
								// hasNext unchanged, and only the guard below is released.
								if (statusCode == 200 && response != null) {
									// set the headerview
									if (response.getMeta() != null && response.getMeta().getPic() != null) {
										headerView.showPicContainer(response.getMeta().getPic().getPic_url(), response.getMeta().getPic().getWidth(), response.getMeta().getPic().getHeight());
									}
									// The first response takes the list as it is. If it carries no
									// results, results stays null and the blank cell remains.
									if (results == null) {
										results = response.getResults();
									} else if (response.getResults() != null && response.getResults().size() > 0) {
										if (isRefresh) {
											// 下拉刷新
											results = response.getResults();
										} else {// 更多
											// Load-more appends only items not already in the
											// list, using ResultsBean equality. Example: a page of
											// 20 with 3 items already shown adds 17.
											for (OptemplateBean.ResultsBean newItem : response.getResults()) {
												if (!results.contains(newItem)) {
													results.add(newItem);
												}
											}

										}
									} else if (isRefresh) {
										// A refresh that returns nothing clears the list so the
										// empty view appears. An empty load-more page keeps what
										// is already shown.
										results = new ArrayList<>();
									}
									// Advances on every successful response, including empty ones.
									// After a refresh of page 1, the next load-more asks for page
									// 2.
									pageNo++;
									// 处理load more状态。
									hasNext = response.getMeta() != null && response.getMeta().isHas_next();
									// The adapter re-reads results through getCount, so this must
									// follow the list update above.
									adapter.notifyDataSetChanged();
									// After each successful response the footer shows a spinner if
									// the meta reports more pages, and a no-more label otherwise.
									loadMoreView.setVisibility(View.VISIBLE);
									if (hasNext) {
										loadMoreView.showLoading();
									} else {
										loadMoreView.showNoMore();
									}
								}
								// This line sits inside the try, so it runs only when nothing
								// above it threw; the catch releases the guard otherwise.
								notLoading = true;
							} catch (Exception e) {
								e.printStackTrace();
								notLoading = true;
							}
						}

						@Override
						public void onFailure(int statusCode, String errMessage) {
							// The guard is released first, so a footer click or the next scroll to
							// the bottom can retry the same pageNo.
							notLoading = true;
							ptrLayout.refreshComplete();
							loadMoreView.showError();
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Load-more fires only when scrolling comes to rest at the bottom. Clearing atBottom means one
	 * stop gives at most one request. Nothing loads here before the first page has arrived.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (results != null) {
			if (scrollState == SCROLL_STATE_IDLE && atBottom) {
				atBottom = false;
				if (hasNext && notLoading) {
					loadData(false);
				}
			}
		}
	}

	// firstVisibleItem:第一个可见项索引。visibleItemCount：可见项总数。totalItemCount：总项目计数
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// The bottom counts only when the last row is visible and the content is longer than the
		// screen. Example: first 10, visible 12, total 22 counts as the bottom; visible 12, total
		// 12 does not.
		if (results != null) {
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0
					&& totalItemCount > visibleItemCount) {
				atBottom = true;
			} else {
				atBottom = false;
			}
			if (atBottom) {
				loadMoreView.setVisibility(View.VISIBLE);
			}
			// Runs on every scroll callback, so the empty view is resized each time the grid
			// moves.
			updateEmptyState();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Does nothing until getView has created emptyView for an empty list. After that it stretches
	 * the empty view over the grid height left below the header.
	 */
	private void updateEmptyState() {
		if (adapter != null && adapter.emptyView != null) {
			if (results == null || results.isEmpty()) {
				ViewHeightAdjuster.adjustHeightToRemaining(gridView, adapter.emptyView);
				adapter.emptyView.show(true);
			}
		}
	}

	/**
	 * Positions map one to one onto the outer results list, and the adapter reads hasNext from the
	 * activity.
	 */
	public class DealAdapter extends BaseAdapter {
		private static final int TYPE_EMPTY = 0;
		private static final int TYPE_ITEM = 1;
		private static final int TYPE_LOAD_MORE = 2;
		private static final int TYPE_RESERVED = 3;

		private LayoutInflater inflater;
		public EmptyGuideCommonView emptyView;

		public DealAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count covers results only. The header and footer are added by the grid wrapper,
			// so positions index results directly. No results take one cell: blank, or the empty
			// view.
			if (results == null || results.size() == 0) {
				return 1;
			} else {
				return results.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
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
		 * A null or empty list reports TYPE_EMPTY for its single cell, so the grid does not
		 * recycle that cell as a deal cell.
		 */
		@Override
		public int getItemViewType(int position) {
			if (results == null || results.isEmpty()) {
				return TYPE_EMPTY;
			}
			if (results != null && position == results.size() && hasNext) {
				return TYPE_LOAD_MORE;
			}
			return TYPE_ITEM;
		}

		/**
		 * A null list gives a plain blank View while the first load is pending. An empty list
		 * gives one EmptyGuideCommonView, created once and reused, which updateEmptyState also
		 * resizes. Otherwise the deal cell is bound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (results == null) {
				view = new View(getContext());
			} else if (results.isEmpty()) {
				if (emptyView == null) {
					emptyView = new EmptyGuideCommonView(getContext());
				}
				emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
				emptyView.show(true);
				view = emptyView;
			} else {
				view = bindView(convertView, position);
			}
			return view;
		}

		/**
		 * Each new cell is inflated once and its holder is kept in the tag. Every field is then
		 * set again on each call, because a recycled cell still shows the previous item.
		 */
		private View bindView(View convertView, int position) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_homecategoryfragment_deal, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_title);
				holder.priceView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_price);
				holder.volumeView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_volume);
				holder.rateView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate);
				holder.rateLeftView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_rate_left);
				holder.imageView = (ImageView) convertView.findViewById(R.id.item_homecategoryfragment_deal_img);
				// Image height is half the screen width minus 7.5dp. Example: a 1080 px screen at
				// 3x density gives 540 minus 23, so 517 px.
				holder.imageView.getLayoutParams().height = DisplayUtils.screenWidth / 2 - DisplayUtils.dip2px(getContext(), 7.5f);
				holder.containerView = convertView.findViewById(R.id.item_homecategoryfragment_deal_container);
				holder.ticketView = (TextView) convertView.findViewById(R.id.item_homecategoryfragment_deal_ticket);
				holder.ticketLayerView = (RelativeLayout) convertView.findViewById(R.id.item_homecategoryfragment_deal_ticket_layer);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final OptemplateBean.ResultsBean item = results.get(position);

			// user_type 1 puts the icon_tmail drawable before the title. Other types get plain
			// text, which also replaces any icon span left from recycling.
			if (item.getUser_type() == 1) {
				IconSpans.prependIcon(holder.titleView, R.drawable.icon_tmail, item.getTitle());
			} else {
				holder.titleView.setText(item.getTitle());
			}
			holder.priceView.setText("¥" + item.getUse_quan_price());
			holder.volumeView.setText("月销" + item.getVolume());

			// Shows zk_final_price. rateLeftView is reset to empty text before the branches below
			// fill it in.
			holder.ticketView.setText("在售价¥" + item.getZk_final_price());
			holder.rateLeftView.setText("");
			// isAgent decides which amount goes in rateView. Agents see zhuan_price labelled 赚,
			// others see coupon_price labelled 省. An empty amount hides both views, and each
			// branch sets visibility because a recycled cell may have been hidden.
			if (ZerbaApplication.isAgent()) {
				if (!TextUtils.isEmpty(item.getZhuan_price())) {
					holder.rateView.setVisibility(View.VISIBLE);
					holder.rateView.setText(item.getZhuan_price());
					holder.rateLeftView.setVisibility(View.VISIBLE);
					holder.rateLeftView.setText("赚");
				} else {
					holder.rateView.setVisibility(View.GONE);
					holder.rateLeftView.setVisibility(View.GONE);
				}
			} else {
				if (!TextUtils.isEmpty(item.getCoupon_price())) {
					holder.rateView.setVisibility(View.VISIBLE);
					holder.rateView.setText(item.getCoupon_price());
					holder.rateLeftView.setVisibility(View.VISIBLE);
					holder.rateLeftView.setText("省");
				} else {
					holder.rateView.setVisibility(View.GONE);
					holder.rateLeftView.setVisibility(View.GONE);
				}
			}
			// The listener is set again on each bind so it holds the current item. It opens the
			// item URL through UrlRouter, and nothing happens when the URL is empty.
			holder.containerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> map = new HashMap<>();
					map.put("item", String.valueOf(item.getNum_iid()));
					if (!TextUtils.isEmpty(item.getUrl())) {
						UrlRouter.openUrl(getContext().getApplicationContext(), item.getUrl());
					}
				}
			});
			ImageLoader2.getInstance().load(holder.imageView, item.getPic_url());
			return convertView;
		}

		/**
		 * Holds the view lookups made once per inflated cell.
		 */
		private final class ViewHolder {
			public TextView titleView;
			public TextView priceView;
			public TextView volumeView;
			public TextView rateView;
			public TextView rateLeftView;
			public ImageView imageView;
			TextView ticketView;
			public View containerView;
			RelativeLayout ticketLayerView;
		}
	}
}
