/*
 * Drives the share sheet under Robolectric against BackendServer. openSheet registers two
 * share-target packages, opens the sheet either by clicking the detail screen's share button or
 * through ShareUtils.openShareDialog, stores the last shown ShareDialog in the static sheet field
 * and waits until its subtitle is filled. shareItemVia builds on openSheet for item 10001: it
 * waits through reflection until the sheet's bean has a deal_tpwd, taps one button and returns the
 * Intent that tap started. The tests read sheet after these helpers return, so a helper must run
 * first; they then check titles, toasts, clipboard text, the sent intent and the short link's
 * redirect.
 */
package com.norvonix.partner.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.activity.DetailActivity;
import com.norvonix.partner.activity.DetailShareSingleActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.activity.ShareDetailQRActivity;
import com.norvonix.partner.bean.Login;
import com.norvonix.partner.bean.ShareBean;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.util.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.awaitStarted;
import static com.norvonix.partner.TestSupport.clipboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share sheet: SHARE_INFO texts, SHARE_CONFIG per platform, TPWD and SHORT_URL for items. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /** The sheet that openSheet opened last. */
    public static ShareDialog sheet;

    /** Installs the share apps, opens the sheet from the activity and waits for SHARE_INFO. */
    public static ShareDialog openSheet(Activity activity, ShareBean shareBean) {
        // Both packages go into the shadow package manager before the sheet opens, so buttons that
        // look for an installed app find them; the share_dialog_weibo target is not in this list,
        // which is why the partner test gets an install toast from it.
        for (String app : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(app);
        }
        // A null bean means the caller is on the detail screen, so the sheet comes from a real
        // click on R.id.detail_share; otherwise ShareUtils opens it directly with the given bean.
        if (shareBean == null) {
            activity.findViewById(R.id.detail_share).performClick();
        } else {
            ShareUtils.openShareDialog(activity, shareBean);
        }
        // Keeps the last ShareDialog in the shown list, so a second openSheet in one test moves
        // sheet to the newer dialog; if no ShareDialog is shown, sheet keeps its old value.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ShareDialog) sheet = (ShareDialog) dialog;
        }
        TextView subtitle = sheet.findViewById(R.id.share_dialog_subtitle);
        // The subtitle is only filled once the SHARE_INFO answer arrives, so a non-empty subtitle
        // marks the sheet as loaded.
        TestSupport.idleUntil(() -> subtitle.getText().length() > 0);
        return sheet;
    }

    /** Opens item 10001 as a logged-in partner and taps one of the sheet's buttons; the screen it opens. */
    public static Intent shareItemVia(int button) throws Exception {
        // Logs in as the partner before the detail screen is built; the share button only becomes
        // visible after the item loads, hence the visibility wait before opening the sheet.
        TestSupport.login(TestSupport.PARTNER_PHONE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_NUM_IID, "10001");
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.detail_share).getVisibility() == View.VISIBLE);
        openSheet(activity, null);
        // a tap waits for the item's share code, as a user does
        Field bean = ShareDialog.class.getDeclaredField("shareDialogBean");
        bean.setAccessible(true);
        TestSupport.idleUntil(() -> ((ShareDialogBean) get(bean)).deal_tpwd != null);
        sheet.findViewById(button).performClick();
        // The returned Intent is what callers inspect for the target screen and its extras.
        return awaitStarted();
    }

    /**
     * Reads the field from the current sheet rather than a passed object, so it only makes sense
     * after openSheet has set sheet; an access failure becomes an AssertionError so the test fails
     * plainly.
     */
    private static Object get(Field field) {
        try {
            return field.get(sheet);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logged out, a partner share starts LoginActivity and shows no dialog; after login the same
     * bean opens the invite sheet, share_dialog_wx sends text plus an invite link and closes the
     * sheet, and switching the bean to "app" checks that the served app link reaches the
     * clipboard.
     */
    @Test
    public void partnerShareSendsTheInviteLinkAndLoggedOutUsersLogIn() throws Exception {
        BackendServer.ensureStarted();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareBean shareBean = new ShareBean();
        shareBean.type = "partner";
        ShareUtils.openShareDialog(activity, shareBean);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No dialog is shown while logged out, so the later openSheet can only find the logged-in
        // sheet.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Login.ResultsBean.UserBean user = TestSupport.login(TestSupport.PARTNER_PHONE);
        openSheet(activity, shareBean);
        assertEquals("邀请合伙人", ((TextView) sheet.findViewById(R.id.share_dialog_title)).getText().toString());
        assertEquals("一起分享好物，一起赚佣金", ((TextView) sheet.findViewById(R.id.share_dialog_subtitle)).getText().toString());
        // The QR card button is hidden for a partner share, unlike the item share test that taps
        // it.
        assertEquals(View.GONE, sheet.findViewById(R.id.share_dialog_detailqr).getVisibility());

        // Weibo is not installed: refused with its toast, nothing asked
        sheet.findViewById(R.id.share_dialog_weibo).performClick();
        assertEquals("请安装微博客户端后再进行分享", ShadowToast.getTextOfLatestToast());

        sheet.findViewById(R.id.share_dialog_wx).performClick();
        Intent sent = awaitStarted();
        // The link is built from the logged-in user: invite_code as is, the nickname through
        // URLEncoder with UTF-8, so a non-ASCII name becomes percent-escaped bytes, and a fixed
        // channel value.
        String link = "https://api.shop.example/share/partner?invite_code=" + user.getInvite_code()
                + "&invite_name=" + URLEncoder.encode(user.getNickname(), "UTF-8") + "&channel=tianbao";
        // The sent intent is aimed at a package registered in openSheet, and its text is the
        // nickname line, a fixed second line and the link.
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals(user.getNickname() + " 邀请你成为合伙人\n分享好物赚佣金，零成本开店\n" + link,
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(link, clipboard());
        assertFalse(sheet.isShowing());

        // the app's own link goes out as served, with no invite
        shareBean.type = "app";
        // The same bean object is reused with only its type changed, and the title now comes from
        // SHARE_INFO for "app".
        openSheet(activity, shareBean);
        assertEquals("省钱好帮手", ((TextView) sheet.findViewById(R.id.share_dialog_title)).getText().toString());
        sheet.findViewById(R.id.share_dialog_copylink).performClick();
        // Copy link completes after a request, so the clipboard is polled instead of read at once.
        TestSupport.idleUntil(() -> "https://api.shop.example/share/app".equals(clipboard()));
    }

    /**
     * Taps the QR card button on item 10001: the title shows the partner's earning on the item,
     * the subtitle its title, and the QR screen receives the sheet's ShareDialogBean as the
     * serializable extra "bean".
     */
    @Test
    public void itemShareShowsPriceAndTitleThenOpensTheQrCardWithTheShortLink() throws Exception {
        Intent intent = shareItemVia(R.id.share_dialog_detailqr);
        assertEquals(ShareDetailQRActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("分享赚 ¥19.8", ((TextView) sheet.findViewById(R.id.share_dialog_title)).getText().toString());
        assertEquals("法式碎花连衣裙 夏季收腰显瘦中长款", ((TextView) sheet.findViewById(R.id.share_dialog_subtitle)).getText().toString());
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        assertEquals("10001", bean.num_iid);
        // the short link leads to the item's link with its share code (TPWD) and id
        HttpURLConnection link = (HttpURLConnection) new URL(bean.shareUrl).openConnection();
        // Redirects are turned off so the short link's Location header can be read rather than
        // followed; it must point at the item link with the URL-encoded TPWD, id=10001 and an
        // invite_code.
        link.setInstanceFollowRedirects(false);
        assertTrue(link.getHeaderField("Location"), link.getHeaderField("Location").startsWith("https://api.shop.example/share/item?tpwd="
                + URLEncoder.encode(bean.deal_tpwd, "UTF-8") + "&id=10001&invite_code="));
        // The share code is one or more word characters between two fullwidth yen signs.
        assertTrue(bean.deal_tpwd.matches("￥\\w+￥"));

        // copy link reuses the short link made for this sheet; so does WeChat then, sharing once
        sheet.findViewById(R.id.share_dialog_copylink).performClick();
        // The clipboard must hold exactly bean.shareUrl, the short link already made when the
        // sheet opened.
        TestSupport.idleUntil(() -> bean.shareUrl.equals(clipboard()));
        sheet.findViewById(R.id.share_dialog_wx).performClick();
        assertEquals(DetailShareSingleActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // After the share_dialog_wx tap, a further second of wall time passes with the looper
        // idling, and no second screen may have started, so the tap shared only once.
        long settled = System.currentTimeMillis() + 1000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > settled);
        assertNull(TestSupport.nextStarted());
    }
}
