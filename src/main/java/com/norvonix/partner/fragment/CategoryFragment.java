/*
 * Shows a paged list of deals for the channel passed in the "category" argument, under a header
 * with a banner carousel and, for channel "zonghe", server-defined template images.
 * Pull-to-refresh, reaching the end of the list and a BooleanState event on the shared bus all
 * lead into loadDeals, and the first three reset page, hasMore and deals beforehand. loadDeals
 * uses hasMore both as "more pages exist" and as a guard against a second request while one is
 * running. The adapter reads the fragment's deals field directly and shows a single empty-guide
 * row while it is empty. The fragment is on the bus from onCreate to onDestroy.
 */
package com.norvonix.partner.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvonix.common.view.banner.Banner;
import com.norvonix.common.view.banner.Transformer;
import com.norvonix.common.view.banner.listener.OnBannerListener;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.activity.DetailActivity;
import com.norvonix.partner.bean.Deal;
import com.norvonix.partner.bean.IndexBanner;
import com.norvonix.partner.bean.OptemplateItems;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.ViewHeightAdjuster;
import com.norvonix.partner.view.CommonLoadMoreView;
import com.norvonix.partner.view.EmptyGuideCommonView;
import com.norvonix.partner.view.LoadingView;
import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CategoryFragment extends BaseFragment{
    private PtrClassicFrameLayout ptrFrame;
    private ListView listView;
    private CategoryFragment.HeaderView headerView;
    private CategoryFragment.CategoryAdapter adapter;
    private CommonLoadMoreView footerView;
    private LoadingView loadingView;
    /**
     * The adapter reads this field on every call, so a refresh swaps in a new list rather than
     * clearing it, and results are appended to whichever list it holds when they arrive.
     */
    private List<Deal.ResultsBean> deals = new ArrayList<>();
    /**
     * 1-based page number sent as page_no; it only advances after a successful response that
     * reports a next page.
     */
    private int page = 1;
    /**
     * True means loadDeals may start a request; false both while a request is running and after
     * the last page has arrived.
     */
    private boolean hasMore = true;
    /**
     * Set by onScroll and consumed once scrolling settles, so one scroll to the end yields at most
     * one page request.
     */
    private boolean scrolledToEnd = false;
    /**
     * The channel is stored under "category"; loadDeals and the header's requests read it back
     * from getArguments, so the fragment must be created through this method.
     */
    public static CategoryFragment newInstance(String channel) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", channel);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_category, null);
        initView(view);
        return view;
    }
    /**
     * Header and footer are added before setAdapter; adding them in this order works on all
     * platform versions of ListView.
     */
    private void initView(View view) {
        loadingView = new LoadingView(getContext());
        ptrFrame = view.findViewById(R.id.ptr_frame);
        // Horizontal drags, such as swiping the banner, do not start pull-to-refresh.
        ptrFrame.disableWhenHorizontalMove(true);
        listView = view.findViewById(R.id.list_view);
        headerView = new CategoryFragment.HeaderView(getContext());
        adapter = new CategoryFragment.CategoryAdapter();
        listView.addHeaderView(headerView);
        footerView = new CommonLoadMoreView(getContext());
        listView.addFooterView(footerView);
        // The footer starts in the loading state because loadDeals is called at the end of this
        // method.
        footerView.showLoading();
        listView.setAdapter(adapter);
        ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // hasMore is forced back to true because loadDeals does nothing while it is false,
                // which is the case after the last page or during a request.
                page = 1;
                hasMore = true;
                deals = new ArrayList<>();
                loadDeals();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Waiting for SCROLL_STATE_IDLE means a fling past the end triggers one request
                // when it stops; the flag is cleared so later idle states do not load again.
                if (scrollState == SCROLL_STATE_IDLE && scrolledToEnd) {
                    scrolledToEnd = false;
                    if (hasMore) {
                        loadDeals();
                    }

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (deals != null) {
                    // totalItemCount includes the header and footer rows. For example, with 20
                    // deals plus those two rows the total is 22, and firstVisibleItem 15 with 7
                    // visible items reaches the end. The last condition excludes lists that fit
                    // entirely on screen.
                    scrolledToEnd = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && totalItemCount > visibleItemCount;
                    if (scrolledToEnd) {
                        footerView.setVisibility(View.VISIBLE);
                    }

                    // This runs on every scroll callback, so the empty guide is resized whenever
                    // the list moves while it is empty.
                    updateEmptyState();
                }
            }
        });
        loadDeals();
    }
    /**
     * This only acts once getView has created emptyGuide for an empty list; it then stretches the
     * guide to fill the list's remaining height.
     */
    private void updateEmptyState() {
        if (adapter != null && (adapter.emptyGuide != null)) {
            if (deals == null || deals.isEmpty()) {
                ViewHeightAdjuster.adjustHeightToRemaining(listView, adapter.emptyGuide);
                adapter.emptyGuide.show(true);
            }

        }

    }
    /**
     * The event's value is not read: any BooleanState post restarts from page 1, just as a
     * pull-to-refresh does.
     */
    @Subscribe
    public void answerLoginResultEvent(BooleanState isLogin) {
        this.page = 1;
        this.hasMore = true;
        this.deals = new ArrayList<>();
        this.loadDeals();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is paired with the unregister call in onDestroy, so subscriber methods receive
        // events across the fragment's whole life, including periods without a view.
        BusProvider.getBus().register(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getBus().unregister(this);
    }
    private void loadDeals() {
        if (hasMore) {
            // The flag is cleared before the request goes out, so scroll and load calls that
            // arrive during it are ignored until a callback sets it again.
            hasMore = false;
            footerView.showLoading();
            // Requests 20 deals per page for the fragment's channel, with page_no taken from the
            // current page counter.
            HttpClient.getInstance(getContext()).get().url(ApiUrls.DEALS)
                    .addParam("channel", getArguments().getString("category"))
                    .addParam("page_size", "20")
                    .addParam("page_no", "" + page)
                    .enqueue(new ResponseCallback<Deal>() {
                @Override
                public void onSuccess(int statusCode, Deal result) {
                    // The refresh indicator is ended on every outcome, whether or not this request
                    // was started by a pull.
                    ptrFrame.refreshComplete();

                    try {
                        // With a next page the counter advances for the following call. Otherwise
                        // hasMore stays false until a refresh or login event resets it, and the
                        // footer shows the end state.
                        if (result.getMeta().isHas_next()) {
                            page++;
                            hasMore = true;
                        } else {
                            hasMore = false;
                            footerView.showNoMore();
                        }

                        deals.addAll(result.getResults());
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        hasMore = true;
                        footerView.showError();
                    }

                }

                @Override
                public void onFailure(int statusCode, String error) {
                    ptrFrame.refreshComplete();
                    // the same page is asked for again on the next scroll to the end
                    hasMore = true;
                    footerView.showError();
                }
            });
        }

    }
    /**
     * Caches a deal row's child views; it is stored as the row view's tag.
     */
    private final class ItemViewHolder {
        TextView title;
        ImageView image;
        TextView couponInfo;
        TextView finalPrice;
        TextView volume;
        TextView couponPrice;
        TextView useCouponPrice;
        TextView earnPrice;

        ItemViewHolder() {
        }
    }
    /**
     * Header and footer are registered with the ListView separately, so positions here index
     * straight into deals.
     */
    private class CategoryAdapter extends BaseAdapter{
        /**
         * Created on the first getView call with an empty list and reused afterwards;
         * updateEmptyState also reaches it through this field.
         */
        public EmptyGuideCommonView emptyGuide;


        @Override
        public int getCount() {
            // one row for the empty view while there are no deals
            return deals.isEmpty() ? 1 : deals.size();
        }

        @Override
        public Object getItem(int position) {
            return deals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // This branch mirrors getCount: an empty list has a single row, which is this guide
            // view.
            if (deals.isEmpty()) {
                if (emptyGuide == null) {
                    emptyGuide = new EmptyGuideCommonView(getContext());
                }

                emptyGuide.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
                emptyGuide.show(true);
                view = emptyGuide;
            } else {
                ItemViewHolder holder;
                // the empty view comes back as convertView once deals arrive; it holds no row
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ItemViewHolder();
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_category_list, null);
                    holder.image = view.findViewById(R.id.img);
                    holder.title = view.findViewById(R.id.title);
                    holder.couponInfo = view.findViewById(R.id.coupon_info);
                    holder.finalPrice = view.findViewById(R.id.zk_final_price);
                    holder.volume = view.findViewById(R.id.volume);
                    holder.couponPrice = view.findViewById(R.id.coupon_price);
                    holder.useCouponPrice = view.findViewById(R.id.use_quan_price);
                    holder.earnPrice = view.findViewById(R.id.zhuan_price);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ItemViewHolder) convertView.getTag();
                }

                // Every field is set on each bind because a recycled row still shows the previous
                // deal's values.
                ImageLoader2.getInstance().load(holder.image, deals.get(position).getPic_url());

                holder.title.setText(deals.get(position).getTitle());
                holder.couponInfo.setText(deals.get(position).getItem_description());
                holder.finalPrice.setText("￥" + deals.get(position).getZk_final_price());
                // Strikes through the original price; setFlags replaces the paint's whole flag set
                // with this single flag.
                holder.finalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.volume.setText("月销" + deals.get(position).getVolume());
                holder.couponPrice.setText(deals.get(position).getCoupon_price() + "元券");
                holder.useCouponPrice.setText("￥" + deals.get(position).getUse_quan_price());
                // ZerbaApplication.isAgent() decides whether the row shows zhuan_price or the
                // coupon price, each with its own text prefix.
                if (ZerbaApplication.isAgent()) {
                    holder.earnPrice.setText("赚" + deals.get(position).getZhuan_price());
                } else {
                    holder.earnPrice.setText("省" + deals.get(position).getCoupon_price());
                }

                // A new listener is set on each bind so that the click uses this row's position;
                // the detail screen is opened with the deal's num_iid converted to a string.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DetailActivity.start(getContext(), deals.get(position).getNum_iid() + "");
                    }
                });
            }

            return view;
        }

    }
    /**
     * Header row holding the banner carousel and the template container. Its constructor starts
     * the network requests, so it is built in initView, where the fragment's arguments are already
     * available.
     */
    private class HeaderView extends LinearLayout {
        private Banner banner;
        private List<IndexBanner.BannerBean> banners = new ArrayList<>();
        private LinearLayout headerContainer;
        private LinearLayout picContainer;
        private LinearLayout templateContainer;

        public HeaderView(Context context) {
            super(context);
            initViews();
            loadBanners();
        }

        private void initViews() {
            LayoutInflater.from(this.getContext()).inflate(R.layout.view_category_header, this);
            banner = findViewById(R.id.banner);
            banner.requestLayout();
            // The height keeps a 375:175 ratio to the screen width; for example, a width of 1080
            // gives 1080 * 175 / 375 = 504 pixels.
            banner.getLayoutParams().height = DisplayUtils.screenWidth * 175 / 375;
            // The banner stays hidden until a non-empty banner list arrives.
            banner.setVisibility(View.GONE);
            headerContainer = findViewById(R.id.home_header_container);
            picContainer = findViewById(R.id.home_header_pic_container);
            templateContainer = findViewById(R.id.home_header_op_template);
        }

        private void loadBanners() {
            // Banners are requested with category_id set to the same category argument that the
            // deal list uses.
            HttpClient.getInstance(getContext()).get().url(ApiUrls.BANNER).addParam("category_id", getArguments().getString("category")).enqueue(new ResponseCallback<IndexBanner>() {
                @Override
                public void onSuccess(int statusCode, final IndexBanner result) {
                    try {
                        final List<IndexBanner.BannerBean> bannerList = result.getBanner();
                        if (bannerList != null && !bannerList.isEmpty()) {
                            // List.equals compares the lists element by element using the beans'
                            // equals, and skips the rebuild when the contents match the current
                            // list.
                            if (bannerList.equals(banners)) {
                                return;
                            }

                            banners = bannerList;
                            if (bannerList.size() > 0) {
                                banner.setVisibility(View.VISIBLE);
                                banner.setBannerStyle(1);
                                // setImages receives the BannerBean objects themselves, so the
                                // loader takes pic_url from each bean and ignores paths of any
                                // other type.
                                banner.setImageLoader(new com.norvonix.common.view.banner.loader.ImageLoader() {
                                    public void displayImage(Context context, Object path, View imageView) {
                                        loadBannerImage(context, path, (ImageView) imageView);
                                    }

                                    public void loadBannerImage(Context context, Object path, ImageView imageView) {
                                        if (path instanceof IndexBanner.BannerBean) {
                                            IndexBanner.BannerBean item = (IndexBanner.BannerBean) path;
                                            // Glide is given the application context, so these
                                            // loads follow the application's lifecycle rather than
                                            // the activity's.
                                            Glide.with(context.getApplicationContext()).load(item.getPic_url()).into(imageView);
                                        }
                                    }
                                });
                                banner.setImages(bannerList);
                                banner.setBannerAnimation(Transformer.Default);
                                banner.setIndicatorGravity(Banner.RIGHT);
                                banner.start();
                                banner.setOnBannerListener(new OnBannerListener() {
                                    public void OnBannerClick(int position) {
                                        // Opens the banner's link, requiring the user to be logged
                                        // in first.
                                        UrlRouter.openUrlRequireLogin(getContext(), bannerList.get(position).getLink(), true);
                                        HashMap<String, String> params = new HashMap();
                                        params.put("bn", String.valueOf(bannerList.get(position).getId()));
                                    }
                                });
                            }
                        } else {
                            // A null or empty list hides the banner.
                            banners = bannerList;
                            banner.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // A parsing error leaves the banner as it was.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                }
            });
            // Only the "zonghe" channel loads templates, and it uses the fixed values channel
            // "partner" and page_type "home".
            if ("zonghe".equals(getArguments().getString("category"))) {
                HttpClient.getInstance(getContext()).get().url(ApiUrls.OPTEMPLATE_ITEMS).addParam("channel", "partner").addParam("page_type", "home").enqueue(new ResponseCallback<OptemplateItems>() {
                    public void onSuccess(int statusCode, OptemplateItems result) {
                        // Templates are drawn only for HTTP 200 with a meta code of 0; any other
                        // reply leaves the container unchanged.
                        if (statusCode == 200 && result != null && result.getMeta() != null && result.getMeta().getCode() == 0) {
                            renderTemplates(result.getResults());
                        }

                    }

                    public void onFailure(int statusCode, String errorMsg) {
                    }
                });
            }
        }
        /**
         * Clears the container and rebuilds it. Each template becomes a screen-wide RelativeLayout
         * whose height follows the template's aspect ratio, with each sub-item's image placed at
         * its ratio coordinates scaled to that size. For example, a 750×300 template on a
         * 1080-pixel screen is 1080 * 300 / 750 = 432 pixels tall. A zero template width or height
         * throws ArithmeticException.
         */
        private void renderTemplates(List<OptemplateItems.ResultsBean> templates) {
            this.templateContainer.removeAllViews();
            if (templates != null && templates.size() != 0) {
                Iterator templateIterator = templates.iterator();

                // The outer loop runs once: the inner loop consumes the whole iterator, then the
                // layout is requested and the break exits.
                while (true) {
                    while (templateIterator.hasNext()) {
                        OptemplateItems.ResultsBean item = (OptemplateItems.ResultsBean) templateIterator.next();
                        int originWidth = item.getWidth();
                        int originHeight = item.getHeight();
                        int width = DisplayUtils.screenWidth;
                        int height = DisplayUtils.screenHeight;
                        int templateHeight = Math.round(width * originHeight / originWidth);
                        RelativeLayout templateLayout = new RelativeLayout(this.getContext());
                        templateLayout.setBackgroundColor(ColorUtils.parseColor(item.getBackground_color()));
                        LayoutParams templateParams = new LayoutParams(width, templateHeight);
                        templateParams.gravity = Gravity.CENTER_HORIZONTAL;
                        templateLayout.setLayoutParams(templateParams);
                        // Templates without sub-items are never added to the container.
                        if (item.getItems() != null && item.getItems().size() > 0) {
                            Iterator itemIterator = item.getItems().iterator();

                            while (itemIterator.hasNext()) {
                                final OptemplateItems.ResultsBean.ItemsBean subItem = (OptemplateItems.ResultsBean.ItemsBean) itemIterator.next();
                                ImageView imageView = new ImageView(this.getContext());
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageView.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                    }
                                });
                                imageView.setBackgroundColor(ColorUtils.parseColor(subItem.getBackground_color()));
                                ImageLoader2.getInstance().load(imageView, subItem.getPic());
                                int itemWidth = this.scaleWidth(originWidth, width, subItem.getRatio_width());
                                int itemHeight = this.scaleHeight(originHeight, templateHeight, subItem.getRatio_height());
                                int topMargin = this.scaleHeight(originHeight, templateHeight, subItem.getRatio_top());
                                int leftMargin = this.scaleWidth(originWidth, width, subItem.getRatio_left());
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                                layoutParams.leftMargin = leftMargin;
                                layoutParams.topMargin = topMargin;
                                imageView.setLayoutParams(layoutParams);
                                imageView.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        // An empty URL makes the tap do nothing.
                                        if (!TextUtils.isEmpty(subItem.getUrl())) {
                                            UrlRouter.openUrl(getContext(), subItem.getUrl());
                                        }

                                    }
                                });
                                templateLayout.addView(imageView);
                            }

                            this.templateContainer.addView(templateLayout);
                        }
                    }

                    this.templateContainer.requestLayout();
                    break;
                }
            }

        }

        /**
         * Multiplication and division are done in int, so the value is already truncated before
         * Math.round sees it. For example, a ratio of 375 on a 750-wide template shown at 1080
         * gives 540, while a ratio of 1 gives 1080 / 750 = 1.
         */
        private int scaleWidth(int originWidth, int currentWidth, int ratioWidth) {
            return Math.round(ratioWidth * currentWidth / originWidth);
        }

        /**
         * Same integer scaling as scaleWidth, applied to heights; for example, a top offset of 150
         * on a 300-high template shown at 432 gives 216.
         */
        private int scaleHeight(int originHeight, int currentHeight, int ratioHeight) {
            return Math.round(ratioHeight * currentHeight / originHeight);
        }
    }
}
