package com.norvonix.partner.router;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.dialog.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {

    private static final String APP = "https://m.deals-portal.example/";
    private static final String SCREENS = "com.norvonix.partner.activity.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each route whose screen is in the tree opens it with the query's pairs; main tabs carry their index. */
    @Test
    public void routesOpenTheirScreensWithQueryExtras() {
        String[][] routes = {{"h5/web", "CommonWebActivity"}, {"common/web", "CommonWebActivity"},
                {"goods/search", "SearchResultActivity"}, {"goods/detail", "DetailActivity"},
                {"op/mamayouxuan", "optemplate.MamayouxuanActivity"}, {"op/category/coupons", "optemplate.CategoryCouponsActivity"},
                {"op/brand_coupons", "optemplate.PinpaitemaiActivity"}, {"op/jiuk", "optemplate.JiukuaijiuActivity"},
                {"op/jv", "optemplate.JvhuasuanActivity"}, {"op/moments", "optemplate.MonentsActivity"},
                {"op/novice/partner", "optemplate.NovicePartnerActivity"}, {"op/novice/vip", "optemplate.NoviceVipActivity"},
                {"income/history", "IncomeHisActivity"}, {"user/orders", "OrderListActivity"},
                {"income/account", "SetAliPassportActivity"}, {"income/bill", "IncomeBillActivity"},
                {"income/apply", "ApplyProxyActivity"}, {"cm/vip", "CmVipActivity"}, {"cm/partner", "CmPartnerActivity"},
                {"commission/orders", "OrderListActivity"}, {"user/login", "LoginActivity"},
                {"user/register", "RegisterActivity"}, {"user/kefu", "MyContactActivity"},
                {"home", "MainActivity", "0"}, {"commission/home", "MainActivity", "1"},
                {"message/list", "MainActivity", "2"}, {"user/home", "MainActivity", "3"}};
        for (String[] route : routes) {
            assertTrue(route[0], UrlRouter.openUrl(app, APP + route[0] + "?title=T&q=a=b"));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(route[0], SCREENS + route[1], intent.getComponent().getClassName());
            assertEquals("T", intent.getStringExtra("title"));
            assertEquals("a=b", intent.getStringExtra("q"));
            assertEquals(route.length > 2 ? Integer.parseInt(route[2]) : -1, intent.getIntExtra("main_tab", -1));
        }
    }

    @Test
    public void unknownPagesOpenInTheWebPage() {
        for (String url : new String[]{APP + "help/faq?x=1", "https://other.example/page"}) {
            UrlRouter.openUrl(app, url);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(SCREENS + "CommonWebActivity", intent.getComponent().getClassName());
            assertEquals(url, intent.getStringExtra("common_url"));
        }
    }

    @Test
    public void loginComesFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String taobao = "https://s.click.taobao.com/t?pid=%user_pid%";
        String[] urls = {taobao, APP + "alibc/orders", APP + "user/orders"};
        for (String url : urls) {
            if (url.endsWith("user/orders")) {
                UrlRouter.openUrlRequireLogin(activity, url, true);
            } else {
                UrlRouter.openUrl(activity, url);
            }
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, SCREENS + "LoginActivity", intent.getComponent().getClassName());
        }
    }

    /** Logged in: the pid page opens with the user's pid, then the alibc address opens the orders page. */
    @Test
    public void tradePagesOpenAfterBothLogins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String pid = TestSupport.login(TestSupport.PARTNER_PHONE).getPid();
        UrlRouter.openUrl(activity, "https://s.click.taobao.com/t?e=1&pid=%user_pid%");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://s.click.taobao.com/t?e=1&pid=" + pid, page.getDataString());

        UrlRouter.openUrl(activity, APP + "alibc/orders");
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getHost().endsWith("taobao.com"));
    }

    /** The exact invite address opens the share sheet with the partner share text. */
    @Test
    public void inviteShareUrlOpensPartnerShareSheet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.login(TestSupport.PARTNER_PHONE);
        assertTrue(UrlRouter.openUrl(activity, "https://m.deals-portal.example/user/share?type=invite"));
        Dialog sheet = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ShareDialog).findFirst().get();
        TextView title = sheet.findViewById(R.id.share_dialog_title);
        TestSupport.idleUntil(() -> title.getText().toString().equals("邀请合伙人"));
    }
}
