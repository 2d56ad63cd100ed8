/*
 * Robolectric tests that open each op-template screen by its route, against the stub BackendServer
 * started before every test, and inspect the screen's list adapter. Helpers sort adapter positions
 * by view type: item rows, the empty cell, and everything else treated as header. grid checks the
 * title, the first row and that row's tap into DetailActivity. scrollToEnd calls the grid's scroll
 * listener by hand to bring the next page, and answerNext replaces the HttpClient's OkHttp client
 * with one that answers a single matching request itself. settle after each test and rest between
 * screens wait out the pull-to-refresh header, so another screen can be opened.
 */
package com.norvonix.partner.activity.optemplate;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.activity.DetailActivity;
import com.norvonix.partner.activity.DetailMaterialImgsActivity;
import com.norvonix.partner.activity.DetailShareActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.bean.Monents;
import com.norvonix.partner.bean.OptemplateBean;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.dialog.ShareDialog;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.view.EmptyGuideCommonView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import in.srain.cube.views.ptr.PtrFrameLayout;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.awaitStarted;
import static com.norvonix.partner.TestSupport.clipboard;
import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.open;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The op-template screens, each opened by its route: the seven grids (title, header, first page,
 * the row, a tap routing the item) and the moments feed with its gallery, copy, share and share to
 * Moments.
 */
@RunWith(RobolectricTestRunner.class)
public class OpTemplateScreensTest {

    /**
     * These are the view types the grid adapter is expected to use: 1 for item rows and 0 for the
     * blank or empty cell; any other type is treated as header.
     */
    private static final int TYPE_EMPTY = 0, TYPE_ITEM = 1;

    @Before
    public void backend() {
        BackendServer.ensureStarted();
    }

    /** Lets the pull-to-refresh header finish closing (it animates for a second) before going on. */
    @After
    public void settle() {
        // The wait is 1500 ms of SystemClock uptime, longer than the one-second animation of the
        // header.
        long until = SystemClock.uptimeMillis() + 1500;
        TestSupport.playUntil(() -> SystemClock.uptimeMillis() >= until);
    }

    /** Lets the screen's refresh end and its header close, so that another screen can be opened. */
    private void rest(Activity screen) {
        // The refresh must be over before settle starts timing the header's close.
        TestSupport.playUntil(() -> !((PtrFrameLayout) screen.findViewById(R.id.fragment_home_category_ptr)).isRefreshing());
        settle();
    }

    private static ListAdapter cells(Activity screen) {
        return ((AbsListView) screen.findViewById(R.id.fragment_home_category_recy)).getAdapter();
    }

    /** The grid position of the first item cell (or of the blank / empty cell). */
    private static int firstCell(ListAdapter cells) {
        // The loop skips header positions and stops at the first item or empty cell, so with one
        // header it returns 1; with neither kind of cell it returns getCount().
        int p = 0;
        while (p < cells.getCount() && cells.getItemViewType(p) != TYPE_ITEM && cells.getItemViewType(p) != TYPE_EMPTY) p++;
        return p;
    }

    private static List<OptemplateBean.ResultsBean> rows(Activity screen) {
        List<OptemplateBean.ResultsBean> rows = new ArrayList<>();
        ListAdapter cells = cells(screen);
        // Only item positions are collected, so headers and the empty cell never count toward a
        // page size.
        for (int p = 0; p < cells.getCount(); p++) {
            if (cells.getItemViewType(p) == TYPE_ITEM) rows.add((OptemplateBean.ResultsBean) cells.getItem(p));
        }
        return rows;
    }

    private static View header(Activity screen) {
        // Position 0 is the header; a null convertView makes the adapter build a fresh view.
        return cells(screen).getView(0, null, null);
    }

    /** Opens the grid by its route, waits for its first page and checks the title, the first row and its tap. */
    private static <T extends Activity> T grid(String path, Class<T> screen, String title, int firstPage) {
        T activity = open(path, screen);
        assertEquals(title, text(activity, R.id.title));
        // The count must be exact, so firstPage has to equal the stub backend's first page for
        // that route.
        TestSupport.playUntil(() -> rows(activity).size() == firstPage);

        OptemplateBean.ResultsBean item = rows(activity).get(0);
        View row = cells(activity).getView(firstCell(cells(activity)), null, null);
        CharSequence name = ((TextView) row.findViewById(R.id.item_homecategoryfragment_deal_title)).getText();
        // The check uses endsWith because a marker may precede the title; exactly one ImageSpan is
        // expected only when user_type is 1.
        assertTrue(name.toString().endsWith(item.getTitle()));
        boolean tmall = name instanceof Spanned && ((Spanned) name).getSpans(0, name.length(), ImageSpan.class).length == 1;
        assertEquals(item.getUser_type() == 1, tmall);
        assertEquals("¥" + item.getUse_quan_price(), text(row, R.id.item_homecategoryfragment_deal_price));
        assertEquals("月销" + item.getVolume(), text(row, R.id.item_homecategoryfragment_deal_volume));
        assertEquals("在售价¥" + item.getZk_final_price(), text(row, R.id.item_homecategoryfragment_deal_ticket));
        // An agent's row shows "赚" with zhuan_price, and any other user's row shows "省" with
        // coupon_price.
        boolean agent = ZerbaApplication.isAgent();
        assertEquals(agent ? "赚" : "省", text(row, R.id.item_homecategoryfragment_deal_rate_left));
        assertEquals(agent ? item.getZhuan_price() : item.getCoupon_price(), text(row, R.id.item_homecategoryfragment_deal_rate));

        // Tapping the row's container starts DetailActivity with num_iid as a string extra.
        row.findViewById(R.id.item_homecategoryfragment_deal_container).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(item.getNum_iid()), detail.getStringExtra("num_iid"));
        return activity;
    }

    /** The grid reports its end and comes to rest, as a fling to the bottom does; the next page follows. */
    private static void scrollToEnd(Activity screen, int rows) {
        AbsListView grid = screen.findViewById(R.id.fragment_home_category_recy);
        int cells = grid.getAdapter().getCount();
        // With first visible position cells-4 and 4 cells visible, the last visible cell is the
        // last cell; for example, 24 cells gives positions 20 to 23. The idle state that follows
        // is what asks for the next page, and the wait ends at the given row total.
        shadowOf(grid).getOnScrollListener().onScroll(grid, cells - 4, 4, cells);
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.playUntil(() -> rows(screen).size() == rows);
    }

    /** The next request to this address gets the body as its 200 answer, or fails as with no network (null). */
    private static void answerNext(String url, String body) {
        HttpClient http = HttpClient.getInstance(RuntimeEnvironment.getApplication());
        AtomicBoolean used = new AtomicBoolean();
        try {
            // The private client field is replaced by a rebuilt client that keeps the old settings
            // and adds an interceptor.
            Field client = HttpClient.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(http, http.getClient().newBuilder().addInterceptor(chain -> {
                // Any request whose URL doesn't start with url plus "?" passes through, and so
                // does every matching request after the first, because getAndSet returns true from
                // then on.
                if (!chain.request().url().toString().startsWith(url + "?") || used.getAndSet(true)) return chain.proceed(chain.request());
                // A null body throws IOException("offline"), whose message the moments test
                // expects as the toast text.
                if (body == null) throw new IOException("offline");
                // The matching request never reaches the network: a 200 response with the JSON
                // body is built locally.
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
            }).build());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertHeaderPicture(Activity screen) {
        // A header picture means the banner pager is GONE and the picture container is VISIBLE
        // with exactly one child.
        assertEquals(View.GONE, header(screen).findViewById(R.id.banner_view_pager).getVisibility());
        ViewGroup pic = header(screen).findViewById(R.id.home_header_pic_container);
        assertEquals(View.VISIBLE, pic.getVisibility());
        assertEquals(1, pic.getChildCount());
    }

    @Test
    public void categoryCouponsSearchTheChannelOrShowTheEmptyView() {
        grid("op/category/coupons?channel=nvzhuang&title=%E5%A5%B3%E8%A3%85&q=%E8%A3%99",
                CategoryCouponsActivity.class, "女装", 3);
        // The first screen's header must finish closing before the second screen opens.
        settle();
        CategoryCouponsActivity none = open("op/category/coupons?channel=shuma&title=x&q=%E8%A3%99",
                CategoryCouponsActivity.class);
        // A channel with no results puts EmptyGuideCommonView where the first row would be.
        TestSupport.playUntil(() -> cells(none).getView(firstCell(cells(none)), null, null) instanceof EmptyGuideCommonView);
    }

    @Test
    public void jiukuaijiuShowsItsListUnderTheHeaderPicture() {
        assertHeaderPicture(grid("op/jiuk", JiukuaijiuActivity.class, "9.9包邮", 8));
    }

    @Test
    public void jvhuasuanShowsItsListUnderTheHeaderPictureOrTheEmptyView() {
        JvhuasuanActivity screen = grid("op/jv", JvhuasuanActivity.class, "聚划算好券精选", 18);
        assertHeaderPicture(screen);
        rest(screen);
        // Only the second opening gets an empty results list; the first opening above used the
        // stub backend.
        answerNext(ApiUrls.JVHUASUAN, "{\"meta\":{},\"results\":[]}");
        JvhuasuanActivity none = open("op/jv", JvhuasuanActivity.class);
        TestSupport.playUntil(() -> cells(none).getView(firstCell(cells(none)), null, null) instanceof EmptyGuideCommonView);
    }

    /**
     * A row recycled from an item without a price shows the next item's price; an answer without
     * meta leaves the grid refreshable. The coupons screen is opened without q and title.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void gridsShowTheRateOfARecycledRowAndRefreshAfterAnAnswerWithoutMeta() {
        // Each entry holds a route, the screen class, the API URL to intercept and the row count
        // after a refresh from the stub backend.
        Object[][] screens = {{"op/category/coupons?channel=nvzhuang", CategoryCouponsActivity.class, ApiUrls.COUPONS, 6},
                {"op/jiuk", JiukuaijiuActivity.class, ApiUrls.JIUK, 8}, {"op/jv", JvhuasuanActivity.class, ApiUrls.JVHUASUAN, 18},
                {"op/novice/partner", NovicePartnerActivity.class, ApiUrls.NOVICE, 20},
                {"op/novice/vip", NoviceVipActivity.class, ApiUrls.NOVICE, 20}, {"op/brand_coupons", PinpaitemaiActivity.class, ApiUrls.BRAND_COUPONS, 15}};
        for (Object[] s : screens) {
            // The first item has an empty coupon_price, so its rate is hidden; the second has "5",
            // so its rate shows.
            answerNext((String) s[2], "{\"results\":[{\"num_iid\":1,\"coupon_price\":\"\"},{\"num_iid\":2,\"coupon_price\":\"5\"}]}");
            Activity screen = open((String) s[0], (Class<? extends Activity>) s[1]);
            TestSupport.playUntil(() -> rows(screen).size() == 2);
            int first = firstCell(cells(screen));
            View row = cells(screen).getView(first, null, null);
            assertEquals(View.GONE, row.findViewById(R.id.item_homecategoryfragment_deal_rate).getVisibility());
            // The first row is passed back as convertView, so the second item must make the hidden
            // rate visible again.
            row = cells(screen).getView(first + 1, row, null);
            assertEquals((String) s[0], View.VISIBLE, row.findViewById(R.id.item_homecategoryfragment_deal_rate).getVisibility());
            rest(screen);
            ((PtrFrameLayout) screen.findViewById(R.id.fragment_home_category_ptr)).autoRefresh(true);
            TestSupport.playUntil(() -> rows(screen).size() == (int) s[3]);
            rest(screen);
        }
    }

    @Test
    public void mamayouxuanShowsItsTemplateThenPagesOnAtTheEnd() {
        MamayouxuanActivity screen = grid("op/mamayouxuan", MamayouxuanActivity.class, "妈妈优选", 20);
        assertTrue(((ViewGroup) header(screen).findViewById(R.id.home_header_op_template)).getChildCount() > 0);
        // Reaching the end grows the grid from 20 rows to 24.
        scrollToEnd(screen, 24);
    }

    @Test
    public void novicePartnerShowsOneColumnWithTheRecommendationThenPagesAndRefreshes() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        NovicePartnerActivity screen = grid("op/novice/partner", NovicePartnerActivity.class, "新店主攻略", 20);
        // the template and the grid load side by side
        TestSupport.playUntil(() -> ((ViewGroup) header(screen).findViewById(R.id.home_header_op_template)).getChildCount() > 0);
        ListAdapter cells = cells(screen);
        // The screen shows one column with a single header, so the first item sits at position 1.
        assertEquals(1, firstCell(cells));
        View first = cells.getView(1, null, null), second = cells.getView(2, null, null);
        // Only the first row shows the recommendation layout, with its reason prefixed by "推荐理由:
        // ".
        assertEquals(View.VISIBLE, first.findViewById(R.id.tuijian_layout).getVisibility());
        assertEquals("推荐理由: " + rows(screen).get(0).getItem_description(), text(first, R.id.liyou_text));
        assertEquals(View.GONE, second.findViewById(R.id.tuijian_layout).getVisibility());

        // Paging grows the grid from 20 rows to 36; the refresh below must bring it back to 20, so
        // a refresh replaces the rows rather than appending to them.
        scrollToEnd(screen, 36);
        settle();
        ((PtrFrameLayout) screen.findViewById(R.id.fragment_home_category_ptr)).autoRefresh(true);
        TestSupport.playUntil(() -> rows(screen).size() == 20);
    }

    @Test
    public void noviceVipShowsItsListUnderTheHeaderPicture() {
        assertHeaderPicture(grid("op/novice/vip", NoviceVipActivity.class, "新VIP专享", 20));
    }

    @Test
    public void pinpaitemaiShowsItsListUnderTheHeaderPicture() {
        assertHeaderPicture(grid("op/brand_coupons", PinpaitemaiActivity.class, "大牌特卖", 15));
    }

    @Test
    public void momentsFeedGrowsPageByPageAndCopiesTheMaterialWithItsCode() {
        MonentsActivity screen = open("op/moments", MonentsActivity.class);
        ListView list = screen.findViewById(R.id.list_view);
        // The first page of the moments feed has 20 posts.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 20);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.zhuan_price).startsWith("赚"));
        assertTrue(text(row, R.id.recommend_reason).length() > 0);
        assertTrue(text(row, R.id.desc).contains("｛分享渠道后自动生成链接与口令｝"));
        ViewGroup thumbnails = row.findViewById(R.id.container);
        assertEquals(3, thumbnails.getChildCount());
        // a thumbnail opens the post's pictures in the gallery, at that picture
        thumbnails.getChildAt(1).performClick();
        Intent opened = nextStarted();
        assertEquals(((Monents.ItemMaterialBean) list.getAdapter().getItem(0)).getImage(),
                ((DetailMaterialImgsActivity.MaterialImgsBean) opened.getSerializableExtra("bean")).imageUrls);
        DetailMaterialImgsActivity gallery = Robolectric.buildActivity(DetailMaterialImgsActivity.class, opened).setup().get();
        // The gallery opens at the tapped thumbnail, index 1, and the counter reads index+1 over
        // the total: "2 / 3".
        assertEquals("2 / 3", text(gallery, R.id.detail_material_imgs_num));
        ViewPager pages = gallery.findViewById(R.id.detail_material_imgs_viewpager);
        pages.setCurrentItem(0);
        assertEquals("1 / 3", text(gallery, R.id.detail_material_imgs_num));
        // the third picture, out of reach now, leaves the pager
        assertEquals(2, pages.getChildCount());
        // opened at the first picture, the counter shows at once
        ((DetailMaterialImgsActivity.MaterialImgsBean) opened.getSerializableExtra("bean")).startIndex = 0;
        assertEquals("1 / 3", text(Robolectric.buildActivity(DetailMaterialImgsActivity.class, opened).setup().get(), R.id.detail_material_imgs_num));

        // at rest on the first rows nothing loads; at rest on the last row a failed page shows why and
        // the next rest asks for it again
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // A rest while the first rows are visible must not ask for a page; only a rest at the last
        // row does.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Only the next ITEM_MATERIAL request fails, so the later retry reaches the backend.
        answerNext(ApiUrls.ITEM_MATERIAL, null);
        list.setSelection(19);
        TestSupport.playUntil(() -> list.getLastVisiblePosition() == 19);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The failed page shows its exception message as a toast and leaves the count at 20.
        TestSupport.idleUntil(() -> "offline".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The next rest at the last row asks again and grows the list to 36.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 36);

        row.findViewById(R.id.copy).performClick();
        TestSupport.idleUntil(() -> "复制成功".equals(ShadowToast.getTextOfLatestToast()));
        String copied = clipboard();
        // The copied text carries a code of word characters between ￥ signs, after "复制这条信息".
        assertTrue(copied.matches("(?s).*复制这条信息￥\\w+￥，.*"));
        // a share code with dollar signs is copied as it is
        answerNext(ApiUrls.TPWD, "{\"meta\":{\"code\":0},\"results\":\"$9Kx2$\"}");
        row.findViewById(R.id.copy).performClick();
        TestSupport.idleUntil(() -> clipboard().contains("复制这条信息$9Kx2$，"));
    }

    @Test
    public void momentsShareNeedsLoginThenOpensTheSheetOrTheMomentsCard() {
        MonentsActivity screen = open("op/moments", MonentsActivity.class);
        ListView list = screen.findViewById(R.id.list_view);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // Without a login, both share and share_circle start LoginActivity instead of sharing.
        row.findViewById(R.id.share).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        row.findViewById(R.id.share_circle).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        TestSupport.login(TestSupport.PARTNER_PHONE);
        row.findViewById(R.id.share).performClick();
        // Once logged in, share shows a ShareDialog, while share_circle goes straight to
        // DetailShareActivity.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ShareDialog && d.isShowing()));

        row.findViewById(R.id.share_circle).performClick();
        Intent card = awaitStarted();
        assertEquals(DetailShareActivity.class.getName(), card.getComponent().getClassName());
        ShareDialogBean bean = (ShareDialogBean) card.getSerializableExtra("bean");
        // The card's bean has platform weixin_circle, a ￥-wrapped code and the post's three
        // pictures, all of which start checked on the screen.
        assertEquals("weixin_circle", bean.platform);
        assertTrue(bean.deal_tpwd.matches("￥\\w+￥"));
        assertTrue(bean.shareUrl.startsWith("https://api.shop.example/s/"));
        assertEquals(3, bean.imgUrl.size());
        DetailShareActivity shown = Robolectric.buildActivity(DetailShareActivity.class, card).setup().get();
        assertEquals("3", text(shown, R.id.detail_share_choosednum));
        assertFalse(shown.isFinishing());
    }
}
