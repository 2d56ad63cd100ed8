/*
 * Turns a URL string into a screen: a native activity found through RouteTable, the in-app web
 * activity, a trade H5 page, a share dialog or the Alibc order page. Every public entry point
 * funnels into openUrlWithIntentForResult. That method strips the scheme and query, tests the host
 * prefix and then picks a branch. Route table hits are filled by putMainTab and putQueryExtras and
 * then launched by startTarget. Before a trade page, login state from ZerbaApplication and
 * TradeHelper is checked, and a missing login opens a login screen instead.
 */
package com.norvonix.partner.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.activity.CommonWebActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.bean.ShareBean;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.ShareUtils;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.util.TradeHelper;

import java.util.HashMap;

public class UrlRouter {

    public static boolean openUrl(Context context, String url) {
        return openUrlWithIntentForResult(context, url, null, -1);
    }

    /**
     * Returns false when it redirects to login, the same value as a URL that was not handled.
     */
    public static boolean openUrlRequireLogin(Context context, String url, boolean needLogin) {
        if (needLogin && !ZerbaApplication.isLoggedIn()) {
            LoginActivity.start(context);
            return false;
        } else {
            return openUrlWithIntentForResult(context, url, null, -1);
        }
    }

    public static boolean openUrlForResult(Context context, String url, int requestCode) {
        return openUrlWithIntentForResult(context, url, null, requestCode);
    }


    public static boolean openUrlWithIntent(Context context, String url, Intent intent) {
        return openUrlWithIntentForResult(context, url, intent, -1);
    }

    private static boolean handleShareInvite(Context context, String url){
        // Only these two exact strings match; any extra parameter falls through to normal routing,
        // and context must be an Activity for the cast.
        if(url.equals("http://m.deals-portal.example/user/share?type=invite") || url.equals("https://m.deals-portal.example/user/share?type=invite")){
            ShareBean shareBean=new ShareBean();
            shareBean.type="partner";
            ShareUtils.openShareDialog((Activity)context,shareBean);
            return true;
        }
        return false;
    }



    /**
     *
     * @param intent
     *            自定义intent，自带类名、action、数据、FLAG等信息，不传时可为null
     * @param requestCode
     * @return 已由本地页面、分享或登录流程处理-true，否则-false
     */
    public static boolean openUrlWithIntentForResult(Context context, String url, Intent intent, int requestCode) {
        boolean result = false;

        String routeKey = url; // 不带参数的地址
        String query = ""; // 参数

        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }

        if ( handleShareInvite(context,url)) return true;

        // A caller-supplied intent keeps its extras, while its data is replaced by the full URL
        // below.
        if (intent == null) {
            intent = new Intent();
        }//if

        Uri uri = Uri.parse(url);
        intent.setData(uri);

        if (url.startsWith("http://")) {
            routeKey = url.substring("http://".length(), url.length());
        }

        if (url.startsWith("https://")) {
            routeKey = url.substring("https://".length(), url.length());
        }

        if (routeKey.contains("?")) {
            routeKey = routeKey.substring(0, routeKey.indexOf("?"));
            try {
                // The query is taken from the original URL; its first question mark is the same
                // one found in routeKey, since neither scheme prefix contains one.
                query = url.substring(url.indexOf("?") + 1, url.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (routeKey.startsWith(UrlConstants.HOST)) {
            // 正常协议内地址 ：必须以host开头
            if(url.contains("alibc")){

                if(!ZerbaApplication.isLoggedIn()){
                    LoginActivity.start(context);
                    return true;
                }

                if(!TradeHelper.isTradeLoggedIn()){
                    // No listener is passed, so after trade login this URL is not reopened, unlike
                    // the pid branch below.
                    TradeHelper.login(null);
                    return true;
                }

                HashMap<String, String> trackParams = new HashMap<>();
                AlibcMyOrdersPage myOrdersPage = new AlibcMyOrdersPage(0, false);
                AlibcShowParams showParams = new AlibcShowParams(OpenType.Auto, false);
                AlibcTrade.show((Activity) context, myOrdersPage, showParams, null, trackParams, new AlibcTradeCallback() {
                    @Override
                    public void onTradeSuccess(AlibcTradeResult tradeResult) {
                        //打开电商组件，用户操作中成功信息回调。tradeResult：成功信息（如订单号）

                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        //打开电商组件，用户操作中错误信息回调。code：错误码 ，msg：错误信息
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });

                return true;
            }

            RouteEntry routeEntry = RouteTable.getInstance(context).resolve(routeKey);

            if (routeEntry != null) {
                // An entry with neither a loaded class nor a name launches nothing and leaves
                // result false.
                if (routeEntry.activityClass != null || !TextUtils.isEmpty(routeEntry.className)) {
                    // Tab first, query second: a main_tab parameter in the URL would replace the
                    // int with a String, since a later extra with the same key wins.
                    putMainTab(routeKey, intent);
                    putQueryExtras(query, intent);
                    startTarget(context, routeEntry.activityClass, intent,
                            routeEntry.needLogin, requestCode, routeEntry.className);
                    result = true;
                }
            } else {
                // 未命中规则，走 Web
                try {
                    // An unknown path on the app host opens as a web page, yet the method still
                    // returns false.
                    CommonWebActivity.start(context, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // 非标准协议规则
            boolean isTaobaoPage = false;
            try {
                Uri pageUri = Uri.parse(url);
                if (pageUri.isHierarchical() && (pageUri.getHost().endsWith("taobao.com") || url.endsWith("tmail.com"))) {
                    isTaobaoPage = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (url.contains("%user_pid%") || isTaobaoPage) {

                if(!ZerbaApplication.isLoggedIn()){
                    LoginActivity.startWithScheme(context,url);
                    return true;
                }

                if(!TradeHelper.isTradeLoggedIn()){
                    TradeHelper.login(new TradeHelper.LoginListener() {
                        @Override
                        public void onSuccess(int code) {
                            // Runs the whole routing again now that trade login succeeded, so the
                            // login checks pass this time.
                            UrlRouter.openUrl(context, url);
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            ToastManager.getInstance().showMessage(context, msg);
                        }
                    });
                    return true;
                }

                // This path leaves result false, so an opened trade page still returns false.
                TradeHelper.openH5Page((Activity)context,fillUserPid(context, url));

            } else {
                CommonWebActivity.start(context, url);
            }
        }
        return result;
    }


    private static void startTarget(Context context, Class<?> activityClass, Intent intent,
                                    boolean needLogin, int requestCode, String className) {
        try {
            // A loaded class wins, then the stored class name; only with neither is a non-empty
            // action replaced by ACTION_VIEW.
            if (activityClass != null) {
                intent.setClass(context, activityClass);
            } else if (!TextUtils.isEmpty(className)) {
                intent.setClassName(context, className);
            } else if (!TextUtils.isEmpty(intent.getAction())) {
                intent.setAction(Intent.ACTION_VIEW);
            }

            // Checked after the class is set, and the built intent is then dropped for the login
            // route; every entry RouteTable registers uses needLogin false.
            if (needLogin && !ZerbaApplication.isLoggedIn()) {
                openUrl(context, UrlConstants.USER_LOGIN);
                return;
            }
            Activity activity = ActivityUtils.getActivity(context);
            if (activity == null) {
                try {
                    context.startActivity(intent);
                } catch (RuntimeException ex) {
                    // Android throws when a non-Activity context starts an activity without
                    // FLAG_ACTIVITY_NEW_TASK, hence the retry; setFlags also replaces any flags
                    // the caller put on the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(intent);
                }
            } else {
                try {
                    if(requestCode == -1){
                        activity.startActivity(intent);
                    } else {
                        //带返回跳转这个
                        activity.startActivityForResult(intent, requestCode);
                    }
                } catch (RuntimeException ex) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    if(requestCode == -1){
                        activity.startActivity(intent);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the four keys RouteTable maps to MainActivity get a tab index; other routes leave
     * main_tab unset.
     */
    private static void putMainTab(String routeKey, Intent intent) {
        if(routeKey.equals(UrlConstants.HOME)){
            intent.putExtra("main_tab", 0);
        }
        if(routeKey.equals(UrlConstants.COMMISSION_HOME)){
            intent.putExtra("main_tab", 1);
        }
        if(routeKey.equals(UrlConstants.MESSAGE_LIST)){
            intent.putExtra("main_tab", 2);
        }
        if(routeKey.equals(UrlConstants.USER_HOME)){
            intent.putExtra("main_tab", 3);
        }
    }

    /**
     * Each piece is split at its first "=", so "a=b=c" gives a="b=c" and "a=" gives an empty
     * value. Pieces with no "=" are skipped, values stay raw undecoded Strings, and an empty query
     * adds nothing. Example: "id=7&from=push" adds id="7" and from="push".
     */
    private static void putQueryExtras(String query, Intent intent) {
        // 只取key=value形式的参数，多个参数以&符合链接
        if (query.contains("&")) {
            // 多个参数，循环解析
            String[] argArr = query.split("&");

            for (String arg : argArr) {
                try {
                    if (arg.contains("=")) {
                        String[] kv = arg.split("=",2);
                        intent.putExtra(kv[0], kv[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // 单个参数直接解析
            try {
                if (query.contains("=")) {
                    String[] kv = query.split("=",2);
                    intent.putExtra(kv[0], kv[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces every %user_pid% with the pid stored in preferences, and leaves the placeholder
     * when none is stored. Example: a stored pid "abc123" turns "...?pid=%user_pid%" into
     * "...?pid=abc123".
     */
    private static String fillUserPid(Context context, String url) {
        String pid = "";
        if (url.contains("%user_pid%")) {
            pid = PreferenceStore.getSingleInstance(ZerbaApplication.appContext).getString("pid", "");
            if (!TextUtils.isEmpty(pid)) {
                url = url.replaceAll("%user_pid%", pid);
            }
        }
        return url;
    }
}
