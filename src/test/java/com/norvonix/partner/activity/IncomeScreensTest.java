/*
 * Robolectric tests of the partner's income screens. Each screen is started through
 * TestSupport.open with a route string and its class, after a partner login. They cover the
 * account header, bill rows and account link, and the monthly history with its paging and empty
 * case. They also cover the payout account form's field checks and SMS binding, the order tabs
 * with paging and a refresh that fails offline, and the friend and partner counts, including after
 * the server ends the session. Loaded views are empty until the backend answers, so each test
 * first waits on a field that the load fills.
 */
package com.norvonix.partner.activity;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.view.EmptyGuideCommonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.open;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner's income screens, each opened by its route: bills, history, payout account, orders, friends. */
@RunWith(RobolectricTestRunner.class)
public class IncomeScreensTest {

    @Test
    public void billsShowTitleBlockRowsAndAccountLink() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        IncomeBillActivity screen = open("income/bill", IncomeBillActivity.class);
        TextView account = screen.findViewById(R.id.title);
        // The header title is filled from the bill response, so its first text marks the load as
        // done.
        TestSupport.idleUntil(() -> account.getText().length() > 0);
        // The account line starts with a fixed channel label and a space, followed by the account
        // itself.
        assertTrue(account.getText().toString().startsWith("支付宝 "));
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.contents)).getChildCount());
        ListView list = screen.findViewById(R.id.list_view);
        assertTrue(list.getAdapter().getCount() > 0);
        // Row 0 is built fresh from the adapter rather than read off the screen, so the check does
        // not depend on list layout.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.money).startsWith("¥"));
        screen.findViewById(R.id.setalipossport).performClick();
        assertEquals(SetAliPassportActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void historyShowsMonthsWithCommissionsOrTheEmptyView() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        IncomeHisActivity screen = open("income/history", IncomeHisActivity.class);
        ListView list = screen.findViewById(R.id.list_view);
        // The history list gets its adapter only once the first page arrives, so a null adapter
        // means it is still loading.
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        View month = list.getAdapter().getView(0, null, list);
        assertTrue(text(month, R.id.value).startsWith("¥"));
        assertEquals(4, ((ViewGroup) month.findViewById(R.id.container)).getChildCount());
        // six months a page: the list coming to rest loads the older months
        assertEquals(6, list.getAdapter().getCount());
        // Selecting index 5, the last of six rows, and then calling the scroll listener with
        // SCROLL_STATE_IDLE reproduces the list coming to rest at its end. That is what triggers
        // the next page.
        list.setSelection(5);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 6);
        // The extra main-looper idle lets the list lay out the appended rows before the first
        // visible position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getFirstVisiblePosition()); // the list stays where it was

        // Logging in as the new user replaces the partner session. With no months, the adapter
        // still reports one row, the empty guide view, so a count of 1 here means empty and not
        // one month.
        TestSupport.login(TestSupport.NEW_PHONE);
        IncomeHisActivity empty = open("income/history", IncomeHisActivity.class);
        ListView none = empty.findViewById(R.id.list_view);
        TestSupport.idleUntil(() -> none.getAdapter() != null);
        assertEquals(1, none.getAdapter().getCount());
        assertTrue(none.getAdapter().getView(0, null, none) instanceof EmptyGuideCommonView);
    }

    @Test
    public void payoutAccountChecksFieldsAndBindsWithTheSmsCode() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        SetAliPassportActivity screen = open("income/account", SetAliPassportActivity.class);
        // The bound phone is shown masked: the first three and last four digits around four
        // asterisks.
        assertEquals("138****0001", text(screen, R.id.phonenum));
        View ok = screen.findViewById(R.id.ok);
        // The OK button checks the fields in a fixed order: account, then name, then code. It
        // reports only the first one missing, so each step fills one more field to reach the next
        // message.
        ok.performClick();
        assertEquals("请输入支付宝账号", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.account)).setText("xiaoman@example.com");
        ok.performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.name)).setText("王小满");
        ok.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.getcode).performClick();
        // The code is read back only after the sent toast, since before that no code exists for
        // this phone.
        TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码已发送"));
        EditText code = screen.findViewById(R.id.code);
        // Prefixing x makes the code wrong while keeping the real digits, so the wrong-code path
        // is taken. The screen must then stay open.
        code.setText("x" + BackendServer.smsCode(TestSupport.PARTNER_PHONE));
        ok.performClick();
        TestSupport.idleUntil(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!screen.isFinishing());
        code.setText(BackendServer.smsCode(TestSupport.PARTNER_PHONE));
        ok.performClick();
        // Only the correct code finishes the screen, and the success toast is read once it has
        // finished.
        TestSupport.idleUntil(screen::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ordersShowFourTabsAndThePagesOfEachState() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        // The route's query gives date 2024-05 and state 1, and the date is shown just as given.
        OrderListActivity screen = open("user/orders?date=2024-05&state=1", OrderListActivity.class);
        assertEquals("2024-05", text(screen, R.id.orders_date));
        // the app's own orders link carries no date: an empty line
        assertEquals("", text(open("user/orders", OrderListActivity.class), R.id.orders_date));
        ViewPager pager = screen.findViewById(R.id.order_viewpager);
        // There are four tabs, one per order state, and index 3 is the cancelled one.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("已取消", pager.getAdapter().getPageTitle(3).toString());

        // Each tab's fragment is taken from the adapter and its own list found in its view, so the
        // all and paid tabs can be checked side by side.
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        ListView all = tabs.getItem(0).getView().findViewById(R.id.message_list_view);
        ListView paid = tabs.getItem(1).getView().findViewById(R.id.message_list_view);
        // 20 + 1 is one full page of 20 orders plus the load-more row. The paid tab needs only
        // more than that single row.
        TestSupport.playUntil(() -> all.getAdapter().getCount() == 20 + 1 && paid.getAdapter().getCount() > 1);
        assertTrue(text(all.getAdapter().getView(0, null, all), R.id.order_id).startsWith("订单号:"));
        assertEquals("已付款", text(paid.getAdapter().getView(0, null, paid), R.id.order_state_title));
        // the end reached and the scroll at rest: the last 2 orders follow, with no load-more row
        shadowOf(all).getOnScrollListener().onScroll(all, 13, 8, 21);
        shadowOf(all).getOnScrollListener().onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 22 rows means the first 20 orders plus the final 2, with the load-more row gone.
        TestSupport.playUntil(() -> all.getAdapter().getCount() == 22);
    }

    @Test
    public void aFailedOrdersRefreshKeepsTheNextPage() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        ViewPager pager = open("user/orders", OrderListActivity.class).findViewById(R.id.order_viewpager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        ListView all = page.findViewById(R.id.message_list_view);
        // 21 rows means page 1 is in, plus its load-more row.
        TestSupport.playUntil(() -> all.getAdapter().getCount() == 20 + 1);
        // the load-more row holds no order: a tap on it opens nothing
        all.performItemClick(null, 20, 20);
        // the network drops during a pull; the next load-more still asks for page 2
        NetworkInfo network = TestSupport.network(null);
        PtrFrameLayout ptr = page.findViewById(R.id.message_ptr_frame);
        TestSupport.playUntil(() -> !ptr.isAutoRefresh()); // the first pull has closed
        ptr.autoRefresh();
        TestSupport.playUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("statusCode=0"));
        TestSupport.network(network);
        // With the network back, the same end-of-list scroll runs again. Reaching 22 rows shows
        // that page 2 was loaded rather than page 1 again.
        shadowOf(all).getOnScrollListener().onScroll(all, 13, 8, 21);
        shadowOf(all).getOnScrollListener().onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.playUntil(() -> all.getAdapter().getCount() == 22);
    }

    @Test
    public void friendsAndPartnersShowTheirCount() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        CmVipActivity friends = open("cm/vip", CmVipActivity.class);
        TextView friendCount = friends.findViewById(R.id.total_info);
        TestSupport.idleUntil(() -> friendCount.getText().length() > 0);
        // The count line is the total and a unit: two friends here.
        assertEquals("共2位好友", friendCount.getText().toString());
        ListView list = friends.findViewById(R.id.list_view);
        // Each friend row shows the name with the masked phone inside full-width brackets.
        assertEquals("木子（138****0003）", text(list.getAdapter().getView(0, null, list), R.id.title));

        CmPartnerActivity partners = open("cm/partner", CmPartnerActivity.class);
        TextView partnerCount = partners.findViewById(R.id.total_info);
        TestSupport.idleUntil(() -> partnerCount.getText().length() > 0);
        assertEquals("共2位合伙人", partnerCount.getText().toString());

        // the server ended the session: its answers have no result list, and the screens show none
        TestSupport.get(ApiUrls.LOGOUT);
        // Both screens get the same checks in one loop: after the logout, each must show no rows
        // and a zero count.
        for (Activity screen : new Activity[]{open("cm/vip", CmVipActivity.class), open("cm/partner", CmPartnerActivity.class)}) {
            // The loading dialog closing marks the request as answered, so the empty list is
            // checked only after the response.
            TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, ((ListView) screen.findViewById(R.id.list_view)).getAdapter().getCount());
            assertTrue(text(screen, R.id.total_info).startsWith("共0位"));
        }
    }
}
