/*
 * Robolectric tests of the item detail screen, run against the backend server that is started
 * before each test. A helper opens the screen for an item id and waits until it has filled in. One
 * test checks what the screen shows, and the other checks what the buy controls start. A login
 * made with TestSupport.login carries over to screens opened later in the same test. So each test
 * opens its first screen logged out and a later one logged in.
 */
package com.norvonix.partner.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.awaitStarted;
import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An item's detail page (ITEM_DETAIL) and buying it (TBK_PID). */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Runs before every test so each screen built below has a backend to load its item from.
     */
    @Before
    public void backend() {
        BackendServer.ensureStarted();
    }

    /**
     * Builds the screen with the item id as its only extra. It returns only after the sold-count
     * field has text, which the tests take as the sign that the item's data has arrived.
     */
    private DetailActivity open(String numIid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_NUM_IID, numIid);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        TextView count = activity.findViewById(R.id.detail_count);
        TestSupport.idleUntil(() -> count.getText().length() > 0);
        return activity;
    }

    @Test
    public void showsTheItemAndHidesSellingFromNonAgents() {
        DetailActivity activity = open("10001");
        assertEquals("icon 法式碎花连衣裙 夏季收腰显瘦中长款", text(activity, R.id.detail_title));
        assertEquals("¥99", text(activity, R.id.detail_price));
        assertEquals("181", text(activity, R.id.detail_reserve_price));
        assertEquals("已售5230件", text(activity, R.id.detail_count));
        assertEquals("40元优惠券", text(activity, R.id.detail_coupon_info));
        assertEquals("满139元减40元", text(activity, R.id.detail_coupon_org));
        // The counter reads pager position plus one over the image count: 1/3 on open, and 3/3
        // after moving to index 2.
        assertEquals("1/3", text(activity, R.id.detail_viewpager_num));
        ViewPager pager = activity.findViewById(R.id.detail_viewpager);
        pager.setCurrentItem(2);
        assertEquals("3/3", text(activity, R.id.detail_viewpager_num));
        // back to the first image: the pager holds it and the one beside it only
        pager.setCurrentItem(0);
        assertEquals(2, pager.getChildCount());
        // The picture container below the pager has four children, counted apart from the three
        // pager images.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.detail_pics_container)).getChildCount());
        // Sell and share are hidden while logged out. The same item opened again after a partner
        // login shows both, so their visibility follows the login state when the screen opens, not
        // the item.
        assertEquals(View.GONE, activity.findViewById(R.id.detail_sell).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.detail_share).getVisibility());

        TestSupport.login(TestSupport.PARTNER_PHONE);
        DetailActivity agentView = open("10001");
        assertEquals(View.VISIBLE, agentView.findViewById(R.id.detail_sell).getVisibility());
        assertEquals(View.VISIBLE, agentView.findViewById(R.id.detail_share).getVisibility());
    }

    @Test
    public void buyAsksForBothLoginsThenOpensTheCouponLinkOrTheDetailPage() {
        DetailActivity activity = open("10001");
        View buy = activity.findViewById(R.id.detail_buy);

        // Logged out, the first tap leads to the login screen and not to any purchase.
        buy.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // After this partner login the buy control needs two more taps: the next one and the
        // coupon-block tap below.
        TestSupport.login(TestSupport.PARTNER_PHONE);
        // the trade login comes first and opens nothing
        buy.performClick();
        assertNull(nextStarted());

        // the coupon block buys too; ad_id is the last part of the stored pid
        activity.findViewById(R.id.detail_coupon_layer).performClick();
        Intent opened = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The view intent's query carries the item id together with the whole stored pid.
        assertEquals("https://api.shop.example/coupon?item_id=10001&pid=mm_1001_2001_3001", opened.getDataString());

        // an item without a coupon has no coupon link: the trade stand-in's detail page
        open("10035").findViewById(R.id.detail_buy).performClick();
        // Item 10035 has no coupon, so the expected data is the URL the trade library builds for
        // that id, not a fixed string. No login prompt comes first, because the logins made
        // earlier in this test still hold.
        assertEquals(new AlibcDetailPage("10035").getUrl(), nextStarted().getDataString());
    }
}
