package com.norvonix.partner.fragment;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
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
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.LogoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The income tab: the partner's totals, or the apply banner for everyone else. */
@RunWith(RobolectricTestRunner.class)
public class ProfitFragmentTest {

    private FragmentActivity host;

    private View show() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfitFragment fragment = new ProfitFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    /** This screen's loading dialog (screens of earlier tests stay on the event bus and reload too). */
    private Dialog loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == host) return dialog;
        }
        throw new AssertionError("no loading dialog");
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void partnerSeesIncomeAndRowsRoute() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        View view = show();
        TextView identity = view.findViewById(R.id.identity);
        TestSupport.idleUntil(() -> identity.getText().length() > 0);
        assertEquals("合伙人 · 小满", identity.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_proxy).getVisibility());
        assertEquals(4, ((ViewGroup) view.findViewById(R.id.commissions)).getChildCount());
        assertEquals("2", PreferenceStore.getSingleInstance(RuntimeEnvironment.getApplication()).getString("user_role", ""));
        // first row of the first group: "我的订单", routed to the order list
        ((LinearLayout) view.findViewById(R.id.sections)).getChildAt(0).performClick();
        assertEquals(OrderListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedOutBannerAsksForLoginAndReloadsReplaceComments() {
        BackendServer.ensureStarted();
        LogoutHelper.clearUserSession();
        View view = show();
        LinearLayout comments = view.findViewById(R.id.container);
        TestSupport.idleUntil(() -> comments.getChildCount() > 0);
        assertEquals(View.GONE, view.findViewById(R.id.layout_proxy).getVisibility());
        assertEquals("成为合伙人，分享赚佣金", ((TextView) view.findViewById(R.id.title)).getText().toString());
        view.findViewById(R.id.titleimg).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a login event reloads: the comment rows are replaced, not added again
        int shown = comments.getChildCount();
        BusProvider.getBus().post(new BooleanState(false));
        Dialog loading = loading();
        assertTrue(loading.isShowing());
        TestSupport.idleUntil(() -> !loading.isShowing());
        assertEquals(shown, comments.getChildCount());
    }

    @Test
    public void memberBannerOpensApplyBeforeAndAfterData() {
        TestSupport.login(TestSupport.MEMBER_PHONE);
        View view = show();
        view.findViewById(R.id.titleimg).performClick();
        Intent before = nextStarted();
        assertEquals(ApplyProxyActivity.class.getName(), before.getComponent().getClassName());
        assertNull(before.getData());

        TextView title = view.findViewById(R.id.title);
        TestSupport.idleUntil(() -> title.getText().length() > 0);
        assertEquals("1", PreferenceStore.getSingleInstance(RuntimeEnvironment.getApplication()).getString("user_role", ""));
        view.findViewById(R.id.titleimg).performClick();
        Intent routed = nextStarted();
        assertEquals(ApplyProxyActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("https://m.deals-portal.example/income/apply", routed.getDataString());
    }
}
