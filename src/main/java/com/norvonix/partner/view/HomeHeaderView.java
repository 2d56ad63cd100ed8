/*
 * The top of a home feed: a banner carousel, a column of product rows, operation-template image
 * blocks and an optional single picture. loadHomeData() fetches banners and items for a category
 * and fills the carousel and rows. It then posts a TextState event with that category id.
 * loadOpTemplate() and loadOpTemplateQuietly() fetch template blocks. addOpTemplates() scales each
 * block and its images from design size to screen width. The banners and items fields hold the
 * last rendered lists, so a response equal to the previous one does not rebuild the banners, and
 * only updates the first row's divider for the items.
 */
package com.norvonix.partner.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvonix.common.view.banner.Banner;
import com.norvonix.common.view.banner.Transformer;
import com.norvonix.common.view.banner.listener.OnBannerListener;
import com.norvonix.common.view.banner.loader.ImageLoader;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.bean.Category;
import com.norvonix.partner.bean.Index;
import com.norvonix.partner.bean.OpTemplate;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.event.TextState;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.DisplayUtils;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeHeaderView extends LinearLayout {

    private LinearLayout headerContainer, opTemplateContainer, picContainer;
    private Banner bannerView;
    private Context context;

    /**
     * These lists are compared with List.equals() against each new response to decide whether to
     * skip rebuilding.
     */
    private List<Index.BannerBean> banners;
    private List<Index.ItemsBean> items;

    public HomeHeaderView(Context context) {
        this(context, null);
    }

    public HomeHeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);

    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_home_header, this);

        headerContainer = (LinearLayout) findViewById(R.id.home_header_container);
        picContainer = (LinearLayout) findViewById(R.id.home_header_pic_container);
        bannerView = (Banner) findViewById(R.id.banner_view_pager);

        bannerView.requestLayout();
        // The banner is 350/750 of the screen width; a 1080 px screen gives 1080 * 350 / 750 = 504
        // px. The height is changed after requestLayout(), but before the layout pass that call
        // schedules.
        bannerView.getLayoutParams().height = DisplayUtils.screenWidth * 350 / 750;
        opTemplateContainer = (LinearLayout) findViewById(R.id.home_header_op_template);
    }

    /**
     * categoryBean must be non-null, because its id is read both for the request parameter and for
     * the event posted after success.
     */
    public void loadHomeData(final Category.CategoryBean categoryBean) {

        HttpClient.getInstance(getContext().getApplicationContext()).get().cancelTag(this)
                .url(ApiUrls.PARTNER)
                .addParam("category_id", categoryBean.getCategory_id()).enqueue(new ResponseCallback<Index>() {
            @Override public void onSuccess(int code, Index index) {
                // Only HTTP 200 updates the UI; any other code, and every failure, leaves the
                // current header as it is.
                if (200 == code) {
                    // An exception from a null index or from rendering is printed and swallowed,
                    // and the TextState event is then not posted.
                    try {
                        setBanners(index.getBanner());
                        // hasBanner is taken from the raw response so the first row's divider
                        // matches whether setBanners() hid the carousel.
                        boolean hasBanner = index.getBanner() != null && index.getBanner().size() > 0;

                        setItems(hasBanner, index.getItems());
                        BusProvider.getBus().post(new TextState(categoryBean.getCategory_id()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override public void onFailure(int code, String errorMsg) {
            }
        });
    }

    public interface LoadFinishedListener {
        void onLoadFinished();
    }

    /**
     * The listener fires on success, on failure and on a rejected payload alike, so a caller can
     * always end its loading state.
     */
    public void loadOpTemplate(String pageType, final LoadFinishedListener listener) {

        HttpClient.getInstance(getContext().getApplicationContext()).get().cancelTag(this)
                .url(ApiUrls.OPTEMPLATE_ITEMS)
                .addParam("page_type", pageType)
                .addParam("channel", "partner").enqueue(new ResponseCallback<OpTemplate>() {
            @Override public void onSuccess(int code, OpTemplate homeOpTemplate) {
                // A template list is accepted only with HTTP 200, a non-null body and meta, and a
                // meta code of 0; otherwise the current blocks stay.
                if (code == 200 && homeOpTemplate != null && homeOpTemplate.getMeta() != null
                        && homeOpTemplate.getMeta().getCode() == 0) {

                    addOpTemplates(homeOpTemplate.getResults());
                }
                if (listener != null) {
                    listener.onLoadFinished();
                }
            }

            @Override public void onFailure(int code, String errorMsg) {
                if (listener != null) {
                    listener.onLoadFinished();
                }
            }
        });
    }

    /**
     * Same request and acceptance rule as loadOpTemplate(), but with no completion callback and
     * nothing done on failure.
     */
    public void loadOpTemplateQuietly(String pageType) {

        HttpClient.getInstance(getContext().getApplicationContext()).get().cancelTag(this)
                .url(ApiUrls.OPTEMPLATE_ITEMS)
                .addParam("page_type", pageType)
                .addParam("channel", "partner").enqueue(new ResponseCallback<OpTemplate>() {
            @Override public void onSuccess(int code, OpTemplate homeOpTemplate) {
                if (code == 200 && homeOpTemplate != null && homeOpTemplate.getMeta() != null
                        && homeOpTemplate.getMeta().getCode() == 0) {

                    addOpTemplates(homeOpTemplate.getResults());
                }
            }

            @Override public void onFailure(int code, String errorMsg) {
            }
        });
    }

    /**
     * 对宽度进行比例缩放
     *
     * @param ui 初始宽度
     * @param screen 可用宽度
     * @param origin 某个原始数值
     */
    private int scaleWidthRatio(int ui, int screen, int origin) {
        // The division is done in int before Math.round() sees it, so the fraction is already cut
        // off. For example, origin 101, screen 1080, ui 750 gives 109080 / 750 = 145, not 145.44.
        return Math.round(origin * screen / ui);
    }

    /**
     * 对高度进行比例缩放，算法同 {@link #scaleWidthRatio(int, int, int)}
     */
    private int scaleHeightRatio(int ui, int screen, int origin) {
        // The arithmetic is identical to scaleWidthRatio(); the two differ only in which design
        // and actual sizes callers pass.
        return Math.round(origin * screen / ui);
    }

    /**
     * add模版选项
     * <p>
     * 1、循环根据模版，创建对应的`RelativeLayout`容器，容器背景颜色通过后台设置；
     * <p>
     * 2、循环根据该模版对应的组件，添加到对应模版`RelativeLayout`，并进行布局；
     * <p>
     * （1）容器宽度为屏幕宽度； （2）组件布局时，会根据比例动态调整组件实际宽度和高度。
     */
    private void addOpTemplates(List<OpTemplate.ResultsBean> results) {
        // Old blocks are cleared first, so a null or empty result leaves the container empty.
        opTemplateContainer.removeAllViews();
        if (results == null || results.size() == 0) {
            return;
        }
        // Each block is as wide as the screen, and its height is screenWidth * designHeight /
        // designWidth in int math. For example, a 750x300 design on 1080 px gives 432 px. A
        // template width of 0 throws ArithmeticException.
        for (final OpTemplate.ResultsBean template : results) {
            // 模版设计宽度
            int designContainerWidth = template.getWidth();
            // 模版设计高度
            int designContainerHeight = template.getHeight();

            // 屏幕宽度
            int screenWidth = DisplayUtils.screenWidth;
            // 屏幕高度
            int screenHeight = DisplayUtils.screenHeight;

            // 按屏幕宽度等比例计算容器高度
            int containerHeight = Math.round(screenWidth * designContainerHeight / designContainerWidth);

            // 创建容器
            RelativeLayout relativeLayout = new RelativeLayout(getContext());
            // Background color comes from the server string for the whole block; each image below
            // also gets its own background.
            relativeLayout.setBackgroundColor(ColorUtils.parseColor(template.getBackground_color()));
            // Each block's width is set to the screen width and centered, regardless of the
            // container's own width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, containerHeight);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            relativeLayout.setLayoutParams(layoutParams);

            // A template with no items never has its RelativeLayout added, so it takes no space at
            // all.
            if (template.getItems() != null && template.getItems().size() > 0) {
                for (final OpTemplate.ResultsBean.ItemsBean item : template.getItems()) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);  //设置样式，保证按照宽高拉伸
                    // A view keeps only its last OnClickListener, so the listener set further down
                    // replaces this one and decides what a click does.
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UrlRouter.openUrl(getContext().getApplicationContext(), item.getUrl());
                        }
                    });
                    //动态设置组件背景
                    imageView.setBackgroundColor(ColorUtils.parseColor(item.getBackground_color()));
                    ImageLoader2.getInstance().load(imageView, item.getPic());

                    // 按容器的实际宽高换算组件的宽高和边距
                    int componentWidth = scaleWidthRatio(designContainerWidth, screenWidth, item.getRatio_width());
                    // Width and left margin scale by screen / design width; height and top margin
                    // scale by container / design height. With a 750x300 design on 1080 px
                    // (container 432), ratio_width 375 gives 540 and ratio_height 150 gives 216.
                    int componentHeight = scaleHeightRatio(designContainerHeight, containerHeight, item.getRatio_height());
                    int componentTop = scaleHeightRatio(designContainerHeight, containerHeight, item.getRatio_top());
                    int componentLeft = scaleWidthRatio(designContainerWidth, screenWidth, item.getRatio_left());

                    // The margins place each image from the block's top-left corner, so items may
                    // overlap if their design rectangles do.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(componentWidth, componentHeight);
                    params.leftMargin = componentLeft;
                    params.topMargin = componentTop;
                    imageView.setLayoutParams(params);
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty or null url makes the tap do nothing.
                            if (!TextUtils.isEmpty(item.getUrl())) {
                                UrlRouter.openUrl(getContext(), item.getUrl());
                            }
                        }
                    });

                    relativeLayout.addView(imageView);
                }
                opTemplateContainer.addView(relativeLayout);
            }
        }
        opTemplateContainer.requestLayout();
    }

    /**
     * A null or empty list hides the carousel and is cached. A list equal to the cached one
     * returns early. Any other list is cached and the carousel is rebuilt and started.
     */
    private void setBanners(final List<Index.BannerBean> list) {
        if (list == null || list.isEmpty()) {
            banners = list;
            bannerView.setVisibility(GONE);
            return;
        }

        // List.equals() compares element by element, so the shortcut depends on how BannerBean
        // compares its instances.
        if (list.equals(banners)) {
            Log.d("tester7", "banners数据一致，不刷新ui");
            return;
        }

        banners = list;

        if (list != null && list.size() > 0) {
            bannerView.setVisibility(VISIBLE);
            //设置banner样式
            bannerView.setBannerStyle(1);
            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object path, View view) {
                    // The image objects are the BannerBean elements passed to setImages(), so a
                    // path of any other type loads nothing.
                    showImage(context, path, (ImageView) view);
                }

                public void showImage(Context context, Object path, ImageView view) {
                    if (path instanceof Index.BannerBean) {
                        Index.BannerBean banner = (Index.BannerBean) path;
                        Glide.with(context.getApplicationContext()).load(banner.getPic_url()).into(view);
                    }
                }
            });

            bannerView.setImages(list);

            //设置动画效果
            bannerView.setBannerAnimation(Transformer.Default);
            bannerView.setIndicatorGravity(Banner.RIGHT);
            //banner设置方法全部调用完毕时最后调用
            bannerView.start();
            // position indexes into the list captured for this build, and the link opens through
            // the login-required route.
            bannerView.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    UrlRouter.openUrlRequireLogin(context, list.get(position).getLink(), true);
                    Map<String, String> params = new HashMap<>();
                    params.put("bn", String.valueOf(list.get(position).getId()));
                }
            });
        }
    }

    /**
     * Items follow the same three cases as banners. A null or empty list clears and hides the
     * rows. An equal list only updates the first row's divider. Any other list rebuilds every row.
     */
    private void setItems(boolean hasBanner, final List<Index.ItemsBean> itemList) {
        if (itemList == null || itemList.isEmpty()) {
            items = itemList;
            headerContainer.removeAllViews();
            headerContainer.setVisibility(GONE);
            return;
        }

        // Same equality shortcut as the banners; only the first item's divider follows hasBanner,
        // as banners may have come or gone.
        if (itemList.equals(items)) {
            Log.d("tester7", "items数据一致，不刷新ui");
            // An equal non-empty list means the last build added at least one row, so
            // getChildAt(0) is not null here.
            headerContainer.getChildAt(0).findViewById(R.id.home_operation_divider).setVisibility(hasBanner ? VISIBLE : GONE);
            return;
        }
        this.items = itemList;
        headerContainer.removeAllViews();

        // Each row gets its own click listener. The loop index is copied into a final local so the
        // listener can read it.
        for (int i = 0; i < itemList.size(); i++) {
            HomeOperationView homeOperationView = new HomeOperationView(getContext());
            if (!hasBanner && 0 == i) {
                //没有banner的时候，第一个item不用展示分割线
                homeOperationView.findViewById(R.id.home_operation_divider).setVisibility(GONE);
            }
            homeOperationView.setData(itemList.get(i));
            final int index = i;
            homeOperationView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<>();
                    params.put("item", String.valueOf(itemList.get(index).getNum_iid()));
                    if (!TextUtils.isEmpty(itemList.get(index).getUrl())) {
                        UrlRouter.openUrl(getContext().getApplicationContext(), itemList.get(index).getUrl());
                    }
                }
            });
            headerContainer.addView(homeOperationView);
        }
        if (headerContainer.getChildCount() > 0) {
            headerContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * These two methods stop and restart the carousel's automatic paging; nothing else in this
     * class calls them.
     */
    public void pauseBanner() {
        if (bannerView != null) {
            bannerView.stopAutoPlay();
        }
    }

    public void resumeBanner() {
        if (bannerView != null) {
            bannerView.startAutoPlay();
        }
    }

    /**
     * An empty or null url hides the container. Otherwise one full-width image is added, with
     * height screenWidth * designHeight / designWidth in int math, so 750x200 on 1080 px gives
     * 288. A designWidth of 0 throws ArithmeticException.
     */
    public void showPicContainer(String url, int designWidth, int designHeight) {
        picContainer.removeAllViews();

        if (TextUtils.isEmpty(url)) {
            picContainer.setVisibility(GONE);
        } else {
            //动态设置图片
            ImageView imageView = new ImageView(getContext());

            // 屏幕宽度
            int screenWidth = DisplayUtils.screenWidth;
            // 屏幕高度
            int screenHeight = DisplayUtils.screenHeight;

            // 按屏幕宽度等比例计算容器高度
            int containerHeight = Math.round(screenWidth * designHeight / designWidth);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    containerHeight);

            ImageLoader2.getInstance().load(imageView, url);
            // removeAllViews() above guarantees this image is the only child, so repeated calls
            // never stack pictures.
            picContainer.addView(imageView, lp);
            if (picContainer.getChildCount() > 0) {
                picContainer.setVisibility(VISIBLE);
            }
        }
    }
}
