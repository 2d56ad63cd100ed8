/*
 * Checks the web container screen against Robolectric's WebView shadow: the page a routed link
 * loads, its user agent and session cookie, the commands the page sends over the JS bridge, the
 * file chooser and back handling. Bridge messages are handled on the main looper, so send idles it
 * after each call before the effect is checked. One test builds the screen from the intent the
 * router started, the other from a bare intent holding only the URL extra.
 */
package com.norvonix.partner.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.router.UrlRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

    /**
     * A page on the API host; the session cookie is expected under this URL.
     */
    private static final String PAGE = "https://api.shop.example/h5/page";

    /** The /h5/web route's page: url, user agent, the session cookie, and the page's bridge calls. */
    @Test
    public void routedPageGetsSessionAndServesBridgeCalls() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.login(TestSupport.PARTNER_PHONE);
        // The router turns the h5/web link into a started intent for the web screen, which is then
        // built from it.
        UrlRouter.openUrl(app, "https://m.deals-portal.example/h5/web?url=" + PAGE);
        CommonWebActivity activity = Robolectric.buildActivity(CommonWebActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        BridgeWebView web = activity.findViewById(R.id.common_web_view);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The user agent keeps its default text and gains an app suffix.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" banma-partner/1.0"));
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("session="));
        // a link in the page keeps the cookies the site set
        CookieManager.getInstance().setCookie(PAGE, "site=1");
        // Following a link must not reset the cookie jar: the site's cookie set just above must
        // survive.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.shop.example/h5/second");
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("site=1"));

        // The bridge is registered under the name AppBridge; send calls it the way the page's
        // script would.
        BridgeWebView.JsInterface bridge = (BridgeWebView.JsInterface) shadowOf(web).getJavascriptInterface("AppBridge");
        send(bridge, "set_title", "{\"title\":\"Rules\"}");
        assertEquals("Rules", ((TextView) activity.findViewById(R.id.web_title_tv)).getText().toString());
        // One right-hand button described in JSON; tapping it runs its js in the page as a
        // javascript: URL.
        send(bridge, "set_titlebar_right_btns", "{\"buttons\":[{\"id\":\"s\",\"js\":\"share()\","
                + "\"pic\":\"https://api.shop.example/img/44x44/share.png\"}]}");
        ViewGroup buttons = activity.findViewById(R.id.right_buttons_container);
        assertEquals(1, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        assertEquals("javascript:share()", shadowOf(web).getLastLoadedUrl());
        // load_page opens a new web screen with the URL in EXTRA_COMMON_URL instead of loading it
        // in this one.
        send(bridge, "load_page", "{\"url\":\"https://api.shop.example/h5/next\"}");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://api.shop.example/h5/next", next.getStringExtra(CommonWebActivity.EXTRA_COMMON_URL));
        send(bridge, "go_back", "{}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryThenClosesAndFileInputOpensPicker() {
        Activity activity = Robolectric.buildActivity(CommonWebActivity.class,
                new Intent().putExtra(CommonWebActivity.EXTRA_COMMON_URL, PAGE)).setup().get();
        BridgeWebView web = activity.findViewById(R.id.common_web_view);
        final Uri[][] picked = new Uri[1][];
        // The page's file input arrives through onShowFileChooser; the callback keeps the URIs
        // handed back.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // The result intent's data reaches the page's callback as its only URI.
        assertEquals("content://media/1", picked[0][0].toString());

        // Two history entries make back go back one page instead of closing the screen.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory("https://api.shop.example/h5/second");
        pressBack(activity);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // the title bar's arrow walks the history as the key does
        shadowOf(web).pushEntryToHistory("https://api.shop.example/h5/third");
        activity.findViewById(R.id.web_back).performClick();
        // After the second go back only one entry is left, so the next back finishes the screen.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void send(BridgeWebView.JsInterface bridge, String handler, String data) {
        bridge.send(handler, data, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(Activity activity) {
        // A full press, down then up, as a hardware key sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
