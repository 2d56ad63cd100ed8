/*
 * Checks the income tab fragment against BackendServer for three users: a logged-in partner, a
 * logged-out visitor and a logged-in member. Each test shows a fresh ProfitFragment through
 * TestSupport.show, waits until loaded text appears, then reads views, the stored user_role and
 * the activity that a row or the banner starts. Two tests post a BooleanState on the bus to make
 * the fragment reload behind a loading dialog, and compare the comment row count before and after,
 * so a reload that appended rows instead of replacing them fails the test.
 */
package com.norvonix.partner.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.activity.ApplyProxyActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.activity.OrderListActivity;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.show;
import static com.norvonix.partner.TestSupport.store;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The income tab: the partner's totals, or the apply banner for everyone else. */
@RunWith(RobolectricTestRunner.class)
public class ProfitFragmentTest {

    @Test
    public void partnerSeesIncomeAndRowsRoute() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        // The identity line is empty until the backend answers, so the test waits for text before
        // checking role and name.
        View view = show(new ProfitFragment());
        TextView identity = view.findViewById(R.id.identity);
        TestSupport.idleUntil(() -> identity.getText().length() > 0);
        assertEquals("合伙人 · 小满", identity.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_proxy).getVisibility());
        // For this account's data the commissions container holds four cells.
        assertEquals(4, ((ViewGroup) view.findViewById(R.id.commissions)).getChildCount());
        // user_role is written by the fragment from the loaded data: "2" for this partner, "1" for
        // the member in the last test.
        assertEquals("2", store().getString("user_role", ""));
        // first row of the first group: "我的订单", routed to the order list
        ((LinearLayout) view.findViewById(R.id.sections)).getChildAt(0).performClick();
        assertEquals(OrderListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedOutBannerAsksForLoginAndReloadsReplaceComments() {
        // Nobody logs in here, so the backend server is started directly before the fragment asks
        // for data.
        BackendServer.ensureStarted();
        View view = show(new ProfitFragment());
        LinearLayout comments = view.findViewById(R.id.container);
        // Comment rows appearing in container marks the data as loaded.
        TestSupport.idleUntil(() -> comments.getChildCount() > 0);
        assertEquals(View.GONE, view.findViewById(R.id.layout_proxy).getVisibility());
        assertEquals("成为合伙人，分享赚佣金", text(view, R.id.title));
        // Logged out, the banner image leads to login rather than to the apply screen.
        view.findViewById(R.id.titleimg).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a login event reloads: the comment rows are replaced, not added again
        int shown = comments.getChildCount();
        // Posting BooleanState(false) makes the fragment reload and show a loading dialog at once,
        // captured as the latest dialog before it closes.
        BusProvider.getBus().post(new BooleanState(false));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TestSupport.idleUntil(() -> !loading.isShowing());
        // An unchanged count shows the old rows were removed before the reloaded ones were added.
        assertEquals(shown, comments.getChildCount());
    }

    @Test
    public void memberBannerOpensApplyBeforeAndAfterData() {
        TestSupport.login(TestSupport.MEMBER_PHONE);
        View view = show(new ProfitFragment());
        view.findViewById(R.id.titleimg).performClick();
        Intent before = nextStarted();
        assertEquals(ApplyProxyActivity.class.getName(), before.getComponent().getClassName());
        // Before the load there is no link yet, so the intent has no data URI.
        assertNull(before.getData());

        TextView title = view.findViewById(R.id.title);
        TestSupport.idleUntil(() -> title.getText().length() > 0);
        assertEquals("1", store().getString("user_role", ""));
        view.findViewById(R.id.titleimg).performClick();
        Intent routed = nextStarted();
        assertEquals(ApplyProxyActivity.class.getName(), routed.getComponent().getClassName());
        // Once the title is filled, the banner link from the backend is passed as the intent's
        // data.
        assertEquals("https://m.deals-portal.example/income/apply", routed.getDataString());

        // a login event reloads: the comment rows are replaced, not added again
        LinearLayout comments = view.findViewById(R.id.container);
        int shown = comments.getChildCount();
        // BooleanState(true) also triggers a reload, so both event values are covered between the
        // two tests.
        BusProvider.getBus().post(new BooleanState(true));
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> !loading.isShowing());
        assertEquals(shown, comments.getChildCount());
    }
}
