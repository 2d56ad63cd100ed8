/*
 * Logs in as the partner, shows UserFragment and walks its header and actions: name, invite code,
 * the menu rows loaded from the backend, copy, clear, QR and the two share buttons. The invite
 * code is displayed with a space after each character but copied without them. At the end user_id
 * is blanked in the store and BooleanState(false) is posted, and the header must then show its
 * logged-out form.
 */
package com.norvonix.partner.fragment;

import android.view.View;
import android.view.ViewGroup;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.activity.OrderListActivity;
import com.norvonix.partner.activity.QRCodeActivity;
import com.norvonix.partner.dialog.ShareDialog;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.norvonix.partner.TestSupport.clipboard;
import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.show;
import static com.norvonix.partner.TestSupport.store;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;

/** The user tab (我的) of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    @Test
    public void userTabShowsTheUserMenuAndActions() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        View view = show(new UserFragment());
        assertEquals("小满", text(view, R.id.user_name));
        // Each character of the invite code is followed by a space on screen, while the copy
        // button below puts the plain "ZB1001" on the clipboard.
        assertEquals("Z B 1 0 0 1 ", text(view, R.id.invite_code));
        assertEquals(View.VISIBLE, view.findViewById(R.id.myhome).getVisibility());

        ViewGroup rows = view.findViewById(R.id.container);
        // Menu rows arrive from the backend, so the test waits for them before clicking the first.
        TestSupport.idleUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        assertEquals(OrderListActivity.class.getName(), nextStarted().getComponent().getClassName());

        view.findViewById(R.id.copy).performClick();
        assertEquals("ZB1001", clipboard());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.clear).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.qr).performClick();
        assertEquals(QRCodeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // share app, then share partner: each opens the share sheet
        view.findViewById(R.id.share_app).performClick();
        view.findViewById(R.id.share_partner).performClick();
        // Counts ShareDialog instances among all shown dialogs; two means each share button opened
        // its own sheet.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ShareDialog).count());

        // a logout event redraws the header as logged out
        store().putStringNow("user_id", "");
        BusProvider.getBus().post(new BooleanState(false));
        // Logged out, the name becomes the login prompt, the invite code a placeholder, and myhome
        // is hidden.
        assertEquals("立即登录 >", text(view, R.id.user_name));
        assertEquals("--", text(view, R.id.invite_code));
        assertEquals(View.GONE, view.findViewById(R.id.myhome).getVisibility());
    }
}
