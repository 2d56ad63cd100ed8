package com.norvonix.partner.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.activity.OrderListActivity;
import com.norvonix.partner.activity.QRCodeActivity;
import com.norvonix.partner.dialog.ShareDialog;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The user tab (我的) of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    private static String nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void userTabShowsTheUserMenuAndActions() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserFragment fragment = new UserFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        assertEquals("小满", text(view, R.id.user_name));
        assertEquals("Z B 1 0 0 1 ", text(view, R.id.invite_code));
        assertEquals(View.VISIBLE, view.findViewById(R.id.myhome).getVisibility());

        ViewGroup rows = view.findViewById(R.id.container);
        TestSupport.idleUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        assertEquals(OrderListActivity.class.getName(), nextStarted());

        view.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ZB1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.clear).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.qr).performClick();
        assertEquals(QRCodeActivity.class.getName(), nextStarted());

        // share app, then share partner: each opens the share sheet
        view.findViewById(R.id.share_app).performClick();
        view.findViewById(R.id.share_partner).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ShareDialog).count());

        // a logout event redraws the header as logged out
        PreferenceStore.getSingleInstance(host).putString2("user_id", "");
        BusProvider.getBus().post(new BooleanState(false));
        assertEquals("立即登录 >", text(view, R.id.user_name));
        assertEquals("--", text(view, R.id.invite_code));
        assertEquals(View.GONE, view.findViewById(R.id.myhome).getVisibility());
    }
}
