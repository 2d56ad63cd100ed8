package com.norvonix.partner;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.bean.Login;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.StringCallback;
import com.norvonix.partner.framework.http.request.GetRequest;
import com.norvonix.partner.framework.util.JsonParser;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.Md5Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What tests share: the backend stand-in, waiting for answers on the main looper, a seeded
 * user logged in the app's way (LOGIN through HttpClient, so its cookie jar holds the session;
 * the user stored as LoginActivity stores it), and opening screens and reading what they show,
 * start and copy, and ending the guide. Seeded users: stubs/backend/data.json.
 */
public final class TestSupport {

    /** A partner with orders in every state, friends and partners who registered with its code. */
    public static final String PARTNER_PHONE = "13800000001";
    /** A plain user, invited by nobody, with a few orders. */
    public static final String MEMBER_PHONE = "13800000006";
    /** A new plain user: no orders, no friends, no application yet. */
    public static final String NEW_PHONE = "13800000007";
    /** The app's own links, which UrlRouter opens as its screens. */
    public static final String ROUTE = "https://m.deals-portal.example/";

    private TestSupport() {
    }

    public static Login.ResultsBean.UserBean login(String phone) {
        BackendServer.ensureStarted();
        String signature = Md5Utils.md5(LoginActivity.appId + "mobile" + phone + LoginActivity.appSecret).toUpperCase();
        get(ApiUrls.LOGIN_VERIFY_CODE, "mobile", phone, "signature", signature);
        String body = get(ApiUrls.LOGIN, "mobile", phone, "signature", signature, "code", BackendServer.smsCode(phone));
        Login.ResultsBean.UserBean user = JsonParser.fromJson(body, Login.class).getResults().getUser();
        PreferenceStore store = store();
        store.putStringNow("pid", user.getPid());
        store.putStringNow("nickname", user.getNickname());
        store.putStringNow("user_id", user.getUser_id());
        store.putStringNow("invite_code", user.getInvite_code());
        store.putIntNow("is_proxy", user.getIs_proxy());
        store.putStringNow("invite_url", user.getInvite_url());
        store.putStringNow("phone", user.getPhone());
        store.putStringNow("user_role", user.getUser_role());
        return user;
    }

    public static PreferenceStore store() {
        return PreferenceStore.getSingleInstance(RuntimeEnvironment.getApplication());
    }

    /** The next screen the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** As nextStarted, but waits (as idleUntil) until a screen is started. */
    public static Intent awaitStarted() {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** Opens ROUTE + path through UrlRouter, checks that it starts this screen and starts it. */
    public static <T extends Activity> T open(String path, Class<T> screen) {
        UrlRouter.openUrl(RuntimeEnvironment.getApplication(), ROUTE + path);
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Shows the fragment in a plain FragmentActivity; the fragment's view. */
    public static View show(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    /** Ends the guide as a user does: to its last page and a tap on it; the number of pages. */
    public static int endGuide(Activity guide) {
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) pager.getChildAt(i).performClick();
        }
        return pager.getAdapter().getCount();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text on the clipboard, or null if nothing was copied. */
    public static String clipboard() {
        ClipData clip = ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    /** GETs the URL with these name / value params through the app's HttpClient; the body. */
    public static String get(String url, String... params) {
        Context context = RuntimeEnvironment.getApplication();
        GetRequest request = HttpClient.getInstance(context).get().setUrl(url);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        final String[] body = new String[1];
        request.enqueue(new StringCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                body[0] = response;
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                throw new AssertionError(url + ": " + errorMsg);
            }
        });
        idleUntil(() -> body[0] != null);
        return body[0];
    }

    /** Sets the app's active network (null: no network, as when it drops) and returns the one it had. */
    public static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return was;
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive through it); 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * As idleUntil, but a frame (16 ms) of clock at a time: a pull-to-refresh scroll reposts itself
     * until its time is up, which a plain idle() never lets pass.
     */
    public static void playUntil(BooleanSupplier condition) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
