/*
 * Robolectric tests of app start and the main screen. They cover the splash screen's two-second
 * delay, the first-run guide, and the four bottom tabs with routing, login gating, logout and back
 * handling. They also cover the product tab's category pager, with its paged deal lists, banner
 * and tiles. Helpers launch the splash and return the intent it starts, run a whole first launch
 * to a built MainActivity, find a tab's text view by index, find the visible content fragment, and
 * click then drain the main looper. Tab selection is read from text colour, compared with one
 * fixed selected colour.
 */
package com.norvonix.partner.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.common.bean.CommonTabBean;
import com.norvonix.common.view.CommonTab;
import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.activity.optemplate.JiukuaijiuActivity;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.fragment.CategoryFragment;
import com.norvonix.partner.fragment.ProductFragment;
import com.norvonix.partner.fragment.ProfitFragment;
import com.norvonix.partner.fragment.SearchCouponFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.show;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, the home tabs, the category pages (CATEGORY) and their deals, banner and tiles. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Selected tabs draw their text in this colour, and any other colour counts as not selected.
     */
    private static final int SELECTED = Color.parseColor("#F04848");

    @Before
    public void backend() {
        BackendServer.ensureStarted();
    }

    /** Starts the launcher screen and lets its 2 s pass; the screen it opens. */
    private static Intent launch() {
        // Pending starts are cleared first, so the intent returned is the one the splash started,
        // not one left over from an earlier step.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing may start before the delay has passed.
        assertNull(nextStarted());
        // idleFor advances the main looper's clock by two seconds, which runs the splash's delayed
        // start. Without it the splash never moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return nextStarted();
    }

    /** The first launch as a user goes: splash, the guide to its last page and a tap on it, MainActivity. */
    private MainActivity startApp() {
        Intent next = launch();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        // endGuide must report 4 before the guide finishes and starts the main screen.
        assertEquals(4, TestSupport.endGuide(guide));
        assertTrue(guide.isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Tab i is the i-th child of the tab container. Its text view carries the colour the tests
     * compare.
     */
    private static TextView tab(MainActivity activity, int i) {
        return (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_container)).getChildAt(i))
                .findViewById(R.id.tab_item_text);
    }

    /**
     * Returns the first fragment in the content frame that is not hidden, or null when there is
     * none. The tests treat it as the tab page on show.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.flayout_content && !f.isHidden()) return f;
        }
        return null;
    }

    /**
     * Draining the looper after the click makes fragment changes posted by the click finish before
     * the next assertion.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchGoesThroughTheGuideToMainWithFourTabsAndLaterLaunchesOpenMain() {
        MainActivity activity = startApp();
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.tab_container)).getChildCount());
        assertEquals("选品", tab(activity, 0).getText().toString());
        assertEquals("我的", tab(activity, 3).getText().toString());
        assertEquals(SELECTED, tab(activity, 0).getCurrentTextColor());
        assertTrue(shown(activity) instanceof ProductFragment);
        // A second launch, after the guide has run once, skips the guide and goes straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        // recreated (a rotation): one page shown, no new home page over the restored one
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Counting every visible content fragment, rather than taking the first, catches a second
        // home page added on top of the restored one.
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.flayout_content && !f.isHidden()).count());
    }

    @Test
    public void routerLinksOpenTheTabTheyName() {
        // storage granted: no permission request comes between the screens started
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The commission route opens the tab at index 2 and marks it selected.
        MainActivity commission = TestSupport.open("commission/home", MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(commission) instanceof ProfitFragment);
        assertEquals(SELECTED, tab(commission, 2).getCurrentTextColor());
        // the user tab asks a logged-out user to log in; there is no message tab: home
        MainActivity user = TestSupport.open("user/home", MainActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The home tab stays selected because the user tab did not open.
        assertEquals(SELECTED, tab(user, 0).getCurrentTextColor());
        MainActivity messages = TestSupport.open("message/list", MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(messages) instanceof ProductFragment);
    }

    @Test
    public void tabsSwitchMineNeedsLoginAndBackReturnsHomeThenLeaves() {
        MainActivity activity = startApp();
        // Tabs are clicked through the text view's parent, the tab item itself.
        click((View) tab(activity, 1).getParent());
        assertTrue(shown(activity) instanceof SearchCouponFragment);

        click((View) tab(activity, 3).getParent());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Mine needs a login, so the selection stays on tab 1 and tab 3 keeps its unselected
        // colour.
        assertEquals(SELECTED, tab(activity, 1).getCurrentTextColor());
        assertFalse(SELECTED == tab(activity, 3).getCurrentTextColor());

        // a logout event (BooleanState false) brings the home tab back
        BusProvider.getBus().post(new BooleanState(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ProductFragment);
        assertEquals(SELECTED, tab(activity, 0).getCurrentTextColor());

        click((View) tab(activity, 2).getParent());
        // Back from another tab returns to the home tab first, instead of leaving.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ProductFragment);
        assertEquals(SELECTED, tab(activity, 0).getCurrentTextColor());
        // On the home tab the first back only shows the press-again toast, and the second back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSetAgainReplaceTheOldOnesAndATabWithOnlyAListenerHearsItsTap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommonTabBean bean = new CommonTabBean();
        bean.text = "A";
        // Both states use the same image and colour, so the tap is checked through the listener
        // alone, not through any change of look.
        bean.img_res = bean.img_res_clicked = R.drawable.tab_wode;
        bean.text_color = bean.text_color_clicked = "#333333";
        final View[] heard = new View[1];
        bean.listener = v -> heard[0] = v;
        ((CommonTab) activity.findViewById(R.id.tab)).setDataBean(Collections.singletonList(bean));
        ViewGroup tabs = activity.findViewById(R.id.tab_container);
        assertEquals(1, tabs.getChildCount());
        click(tabs.getChildAt(0));
        // The listener receives the tab's own view.
        assertEquals(tabs.getChildAt(0), heard[0]);
    }

    @Test
    public void categoriesBecomePagesWithDealsBannerAndTiles() {
        MainActivity activity = startApp();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager adapter stays empty until the categories load.
        TestSupport.idleUntil(() -> pager.getAdapter().getCount() > 0);
        // Seven categories give seven pages and seven strip tabs. The strip's first child is the
        // row holding the tab views.
        assertEquals(7, pager.getAdapter().getCount());
        LinearLayout tabs = (LinearLayout) ((ViewGroup) activity.findViewById(R.id.tab_strip)).getChildAt(0);
        assertEquals(7, tabs.getChildCount());
        assertEquals("综合", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("女装", pager.getAdapter().getPageTitle(1).toString());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof CategoryFragment);

        // the first page: the "zonghe" deals, 20 a page, with its banner and op-template tiles
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        ListView list = page.findViewById(R.id.list_view);
        // 22 is one page of 20 deals plus two rows that are not deals.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 22);
        View banner = page.findViewById(R.id.banner);
        ViewGroup tiles = page.findViewById(R.id.home_header_op_template);
        TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE && tiles.getChildCount() == 2);

        // scrolling to the end (the list's own scroll listener, as a fling calls it) loads page 2,
        // the last (16 more); a pull reloads page 1
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        // 12 + 10 = 22, the row count, so the last row is in view when the idle state starts the
        // load.
        listener.onScroll(list, 12, 10, 22);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 38);
        // 28 + 10 = 38 reaches the end again, but page 2 was the last, so the count stays at 38.
        listener.onScroll(list, 28, 10, 38);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(38, list.getAdapter().getCount());
        ((PtrFrameLayout) page.findViewById(R.id.ptr_frame)).autoRefresh();
        // The pull reloads page 1 and drops page 2, bringing the count back to 22.
        TestSupport.playUntil(() -> list.getAdapter().getCount() == 22);

        // an item opens its detail; a tile routes its link; the banner asks for login first
        list.getAdapter().getView(1, null, list).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10014", detail.getStringExtra(DetailActivity.EXTRA_NUM_IID));
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(JiukuaijiuActivity.class.getName(), nextStarted().getComponent().getClassName());
        ViewPager bannerPager = (ViewPager) ((ViewGroup) banner).getChildAt(0);
        // The banner's first page is the pager's first child view. While logged out, tapping it
        // leads to login.
        bannerPager.getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anEmptyChannelShowsItsEmptyView() {
        // The none channel has no deals to show.
        View view = show(CategoryFragment.newInstance("none"));
        // The empty text view may not exist until the load ends, hence the null check. Visibility
        // is read two parents up, on the block that wraps the text.
        TestSupport.idleUntil(() -> view.findViewById(R.id.empty_tv) != null
                && ((View) view.findViewById(R.id.empty_tv).getParent().getParent()).getVisibility() == View.VISIBLE);
        assertEquals("暂无相关数据", text(view, R.id.empty_tv));
    }

    @Test
    public void categoryPagesAreTheTabsOwnAndAViewMadeAgainHasOnePerCategory() {
        ProductFragment product = new ProductFragment();
        ViewPager pager = show(product).findViewById(R.id.view_pager);
        TestSupport.idleUntil(() -> pager.getAdapter().getCount() > 0);
        // the view made again, as on a return from the back stack
        product.getFragmentManager().beginTransaction().detach(product).commitNow();
        product.getFragmentManager().beginTransaction().attach(product).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        // That dialog closing means the reload has finished.
        TestSupport.idleUntil(() -> !loading.isShowing());
        ViewPager again = product.getView().findViewById(R.id.view_pager);
        // Still seven pages, not fourteen, and page 0's view sits in the new pager. So the pages
        // belong to the rebuilt view, not to the old one.
        assertEquals(7, again.getAdapter().getCount());
        assertEquals(again, ((Fragment) again.getAdapter().instantiateItem(again, 0)).getView().getParent());
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScroll() {
        View view = show(CategoryFragment.newInstance("zonghe"));
        ListView list = view.findViewById(R.id.list_view);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 22);
        // The network is off, so the scroll to page 2 fails.
        NetworkInfo network = TestSupport.network(null);
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        listener.onScroll(list, 12, 10, 22);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Row 21, the last row, becomes the load-more footer and shows the network error text.
        TestSupport.idleUntil(() -> text(list.getAdapter().getView(21, null, list), R.id.common_load_more_tv).startsWith("网络出错"));
        TestSupport.network(network);
        // The same scroll after the network is restored must still load the failed page, reaching
        // 38.
        listener.onScroll(list, 12, 10, 22);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 38);
    }
}
