/*
 * Drives the account screens under Robolectric against the stub backend, checking toasts, the
 * stored profile, started intents and the app's login flags. setUp starts the backend if needed
 * and registers this instance on the event bus, which the test application rebuilds for every
 * test, so each posted BooleanState is added to states in order. A login shows as "[true]". Server
 * replies arrive asynchronously, so most steps poll with TestSupport.idleUntil instead of
 * asserting right after a click.
 */
package com.norvonix.partner.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.api.AuthKeys;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.util.ImageStorage;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.store;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, register, logout (also on an expired session), the invite QR card and the contact page. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Login flags seen by onState, in posting order, so a test can assert the exact sequence of
     * login and logout events.
     */
    private final List<Boolean> states = new ArrayList<>();

    @Before
    public void setUp() {
        // The backend must be running before any screen sends a request; tests also read values
        // back from it, as with smsCode.
        BackendServer.ensureStarted();
        // Registers on the bus the test application just rebuilt, so only this test's events are
        // recorded.
        BusProvider.getBus().register(this);
    }

    @Subscribe
    public void onState(BooleanState state) {
        // Otto calls this on the posting thread for each BooleanState; only the flag is kept.
        states.add(state.isFlag());
    }

    /**
     * Casts to EditText, so the id must name an EditText in that screen's layout or the test ends
     * with a ClassCastException.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) {
        // Runs the main looper until the newest toast has this text; an earlier toast with the
        // same text would already satisfy it.
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginByCodeStoresUserAndOpensTheScheme() {
        // Passed in as the scheme extra; after login the app is expected to open it as a data URI
        // on the contact screen.
        String scheme = "https://m.deals-portal.example/user/kefu";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("scheme", scheme);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TextView getCode = login.findViewById(R.id.getcode);

        // Ten digits, so the phone check rejects it with a toast before any request; the toast is
        // checked at once, with no idling.
        type(login, R.id.phone, "2380000000");
        getCode.performClick();
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());

        type(login, R.id.phone, TestSupport.PARTNER_PHONE);
        getCode.performClick();
        // The toast masks the middle four digits of the phone.
        waitForToast("验证码已发送至 138****0001");
        assertFalse(getCode.isEnabled());
        // The countdown reads 59 seconds right after the code is sent; idling 60 simulated seconds
        // runs it out and re-enables the button.
        assertEquals("剩余59秒", getCode.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        // A wrong code must leave the user logged out.
        type(login, R.id.pwd, "x");
        login.findViewById(R.id.ok).performClick();
        waitForToast("验证码错误或已失效");
        assertFalse(ZerbaApplication.isLoggedIn());

        // The stub backend returns the code it sent to this phone, so the login goes through.
        type(login, R.id.pwd, BackendServer.smsCode(TestSupport.PARTNER_PHONE));
        login.findViewById(R.id.ok).performClick();
        // The screen finishes once login succeeds; the checks below read what was saved to the
        // preference store.
        TestSupport.idleUntil(login::isFinishing);
        assertEquals("u1001", ZerbaApplication.getCurrentUserId());
        assertEquals("小满", store().getString("nickname", ""));
        assertEquals("ZB1001", store().getString("invite_code", ""));
        assertEquals("1", store().getString("is_proxy", ""));
        assertEquals("mm_1001_2001_3001", store().getString("pid", ""));
        assertEquals("13800000001", store().getString("phone", ""));
        assertEquals("2", store().getString("user_role", ""));
        assertTrue(store().getString("invite_url", "").contains("invite_code=ZB1001"));
        // Exactly one login event is recorded; the refused code posted none.
        assertEquals("[true]", states.toString());
        // The scheme routes to the contact screen, with the URL carried as the intent's data.
        Intent opened = nextStarted();
        assertEquals(MyContactActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(scheme, opened.getDataString());
    }

    @Test
    public void registerWithInviteCodeStoresTheNewUserAndLinksOpenWebPages() {
        // Set to true first so the last assertion shows that registering clears it.
        ZerbaApplication.loggedOutOnExpiry = true; // as after an expiry logout
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.agree).performClick();
        // The agreement link opens the web screen on a URL with user_protocol; the help link opens
        // one with code_help.
        Intent agreement = nextStarted();
        assertEquals(CommonWebActivity.class.getName(), agreement.getComponent().getClassName());
        assertTrue(agreement.toUri(0).contains("user_protocol"));
        register.findViewById(R.id.how).performClick();
        assertTrue(nextStarted().toUri(0).contains("code_help"));

        String phone = "13900001234";
        type(register, R.id.phone, phone);
        register.findViewById(R.id.getcode).performClick();
        waitForToast("验证码已发送至 139****1234");
        type(register, R.id.pwd, BackendServer.smsCode(phone));
        // An unknown invite code is refused with a toast before the valid code is tried.
        type(register, R.id.invite, "NOSUCH");
        register.findViewById(R.id.ok).performClick();
        waitForToast("邀请码不存在");

        type(register, R.id.invite, "ZB1003");
        register.findViewById(R.id.ok).performClick();
        TestSupport.idleUntil(register::isFinishing);
        assertTrue(ZerbaApplication.isLoggedIn());
        // The new user's default nickname ends in the phone's last four digits, 1234 here.
        assertEquals("用户1234", store().getString("nickname", ""));
        assertEquals(phone, store().getString("phone", ""));
        assertEquals("0", store().getString("is_proxy", ""));
        assertEquals("[true]", states.toString());
        assertFalse(ZerbaApplication.loggedOutOnExpiry); // the next expiry logs out again
    }

    @Test
    public void logoutAfterConfirmClearsTheUser() {
        // Logs in through TestSupport, not the screen, then stores an avatar URL so the user
        // screen has a picture to load.
        TestSupport.login(TestSupport.MEMBER_PHONE);
        store().putStringNow("avatarUrl", "https://api.shop.example/img/180x180/avatar.png");
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals(ZerbaApplication.getNickname(), text(user, R.id.name));
        // The avatar loads asynchronously, so the test polls until the image view has a drawable.
        TestSupport.idleUntil(() -> ((ImageView) user.findViewById(R.id.avatar)).getDrawable() != null);

        user.findViewById(R.id.logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel must close the confirm dialog and keep the user logged in.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ZerbaApplication.isLoggedIn());

        user.findViewById(R.id.logout).performClick();
        // Submit confirms the logout; the screen finishes and the stored profile is emptied.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        TestSupport.idleUntil(user::isFinishing);
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertFalse(ZerbaApplication.isLoggedIn());
        assertEquals("", store().getString("nickname", ""));
        // Exactly one event, a logout, is recorded during the test.
        assertEquals("[false]", states.toString());
    }

    @Test
    public void expiredSessionLogsOutOnceAndOpensLogin() {
        TestSupport.login(TestSupport.MEMBER_PHONE);
        // the server ends the session; the app still holds its user
        TestSupport.get(ApiUrls.LOGOUT);
        // Cleared so the test can see the expiry handling set it.
        ZerbaApplication.loggedOutOnExpiry = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the income tab asks for INCOME, which answers 401
        ((ViewGroup) main.findViewById(R.id.tab_container)).getChildAt(2).performClick();
        // The 401 reply triggers the logout, so the test waits on the login state, not on a
        // screen.
        TestSupport.idleUntil(() -> !ZerbaApplication.isLoggedIn());
        assertTrue(ZerbaApplication.loggedOutOnExpiry);
        List<String> opened = new ArrayList<>();
        // Drains every started intent, keeping the class name, or the action for an implicit
        // intent, since the expiry may start more than one; the list doubles as the failure
        // message.
        for (Intent next; (next = nextStarted()) != null; ) opened.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        assertTrue(opened.toString(), opened.contains(LoginActivity.class.getName()));

        // a second expiry broadcast logs out no second time
        main.sendBroadcast(new Intent(AuthKeys.TOKEN_KEY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the flag already set, the second broadcast starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void inviteCardShowsQrOfTheInviteUrlAndSaves() throws Exception {
        // While logged out, the static start opens login instead of the card.
        QRCodeActivity.start(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        TestSupport.login(TestSupport.PARTNER_PHONE);
        QRCodeActivity card = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The invite code is shown with a space after each character.
        assertEquals("Z B 1 0 0 1 ", text(card, R.id.weichatcard_invtcode));
        ImageView qr = card.findViewById(R.id.weichatcard_qrcode);
        TestSupport.idleUntil(() -> qr.getDrawable() != null);
        // The card saves its QR bitmap to the external cache under the user id (u1001); decoding
        // that file with ZXing checks what was encoded, not only that an image exists.
        Bitmap saved = BitmapFactory.decodeFile(new File(card.getExternalCacheDir(), "qr_code_u1001.jpg").getPath());
        int[] pixels = new int[saved.getWidth() * saved.getHeight()];
        saved.getPixels(pixels, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(saved.getWidth(), saved.getHeight(), pixels)))).getText();
        // The encoded text is the invite URL plus the invite code, the percent-encoded invite name
        // and a fixed channel.
        assertEquals(ZerbaApplication.getInviteUrl() + "&invite_code=ZB1001&invite_name=%E5%B0%8F%E6%BB%A1&channel=tianbao", text);

        card.findViewById(R.id.weichatcard_save).performClick();
        // Saving writes a PNG to ImageStorage.SAVE_DIR; the tap must produce both a non-empty file
        // and the success toast with no idling.
        assertTrue(new File(ImageStorage.SAVE_DIR, "WeiChatQRCode.png").length() > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactShowsTheInvitingPartner() {
        // This user was invited by the partner, whose name and WeChat id appear in the title once
        // the reply arrives.
        TestSupport.login("13800000002");
        MyContactActivity contact = Robolectric.buildActivity(MyContactActivity.class).setup().get();
        TextView title = contact.findViewById(R.id.title);
        TestSupport.idleUntil(() -> title.getText().toString().startsWith("你的合伙人"));
        assertEquals("你的合伙人 小满：添加客服微信 xiaoman_zb，备注手机号", title.getText().toString());
        assertEquals("服务时间 9:00-22:00", text(contact, R.id.time));
    }
}
