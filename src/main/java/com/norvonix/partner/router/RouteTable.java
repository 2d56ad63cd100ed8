/*
 * Maps route keys, made of the host plus a path with no scheme, to RouteEntry targets for the
 * router. getInstance builds the table on first use, and its constructor fills one static HashMap
 * with web routes and then main routes; after that, resolve only reads the map. Building a
 * RouteEntry calls Class.forName, so the first getInstance loads every listed activity class. A
 * name that cannot be loaded still yields an entry, but with only className set.
 */
package com.norvonix.partner.router;

import android.content.Context;

import java.util.HashMap;

class RouteTable {
    public static final String HOST_DOMAIN = "m.deals-portal.example";
    private static final String ACTIVITY_PACKAGE = "com.norvonix.partner.activity";
    /**
     * Static and shared by every instance; keys are the UrlConstants strings, and a later put for
     * the same key replaces the earlier entry.
     */
    private static final HashMap<String, RouteEntry> routes = new HashMap<>();
    public static volatile RouteTable instance = null;
    /**
     * Prefix for every class name in registerMainRoutes; for example ".LoginActivity" becomes
     * com.norvonix.partner.activity.LoginActivity.
     */
    private static String activityPackage = ACTIVITY_PACKAGE;

    /**
     * Drops everything from the first question mark before the lookup, so
     * "m.deals-portal.example/user/login?from=push" resolves the /user/login entry. A key that
     * still carries a scheme, or a path that was never registered, returns null, and a null key
     * throws on contains.
     */
    public RouteEntry resolve(String routeKey) {
        String key;
        if (routeKey.contains("?")) {
            key = routeKey.substring(0, routeKey.indexOf("?"));
        } else {
            key = routeKey;
        }
        return routes.get(key);
    }

    private RouteTable(Context context) {
        // Web routes go in first, then main routes; no key is registered by both, so the order
        // does not change any lookup.
        registerWebRoutes();
        registerMainRoutes();
    }

    private void registerWebRoutes() {
        // Full literal class names; H5_WEB and COMMON_WEB share one web activity, which gets the
        // URL through the intent data the router sets.
        routes.put(UrlConstants.H5_WEB, new RouteEntry("com.norvonix.partner.activity.CommonWebActivity"));
        routes.put(UrlConstants.COMMON_WEB, new RouteEntry("com.norvonix.partner.activity.CommonWebActivity"));
        routes.put(UrlConstants.GOODS_SEARCH, new RouteEntry("com.norvonix.partner.activity.SearchResultActivity"));
        routes.put(UrlConstants.GOODS_DETAIL, new RouteEntry("com.norvonix.partner.activity.DetailActivity"));
        routes.put(UrlConstants.OP_MAMAYOUXUAN, new RouteEntry("com.norvonix.partner.activity.optemplate.MamayouxuanActivity"));
        routes.put(UrlConstants.OP_CATEGORY_COUPONS, new RouteEntry("com.norvonix.partner.activity.optemplate.CategoryCouponsActivity"));
        routes.put(UrlConstants.OP_BRAND_COUPONS, new RouteEntry("com.norvonix.partner.activity.optemplate.PinpaitemaiActivity"));
        routes.put(UrlConstants.OP_JIUK, new RouteEntry("com.norvonix.partner.activity.optemplate.JiukuaijiuActivity"));
        routes.put(UrlConstants.OP_JV, new RouteEntry("com.norvonix.partner.activity.optemplate.JvhuasuanActivity"));
        routes.put(UrlConstants.OP_MOMENTS, new RouteEntry("com.norvonix.partner.activity.optemplate.MonentsActivity"));
        routes.put(UrlConstants.NOVICE_PARTNER, new RouteEntry("com.norvonix.partner.activity.optemplate.NovicePartnerActivity"));
        routes.put(UrlConstants.NOVICE_VIP, new RouteEntry("com.norvonix.partner.activity.optemplate.NoviceVipActivity"));
        routes.put(UrlConstants.INCOME_HISTORY, new RouteEntry("com.norvonix.partner.activity.IncomeHisActivity"));
        routes.put(UrlConstants.USER_ORDERS, new RouteEntry("com.norvonix.partner.activity.OrderListActivity"));
        routes.put(UrlConstants.INCOME_ACCOUNT, new RouteEntry("com.norvonix.partner.activity.SetAliPassportActivity"));
        routes.put(UrlConstants.INCOME_BILL, new RouteEntry("com.norvonix.partner.activity.IncomeBillActivity"));
        routes.put(UrlConstants.INCOME_APPLY, new RouteEntry("com.norvonix.partner.activity.ApplyProxyActivity"));
        routes.put(UrlConstants.CM_VIP, new RouteEntry("com.norvonix.partner.activity.CmVipActivity"));
        // The split literal is joined at compile time into the same full name the other entries
        // use.
        routes.put(UrlConstants.CM_PARTNER, new RouteEntry("com.norvonix.partner.activity" + ".CmPartnerActivity"));


    }

    private void registerMainRoutes() {
        // HOME, COMMISSION_HOME, MESSAGE_LIST and USER_HOME all open MainActivity; the router
        // tells them apart with the main_tab extra it adds for exactly these four keys.
        routes.put(UrlConstants.HOME, new RouteEntry(activityPackage + ".MainActivity"));
        routes.put(UrlConstants.COMMISSION_HOME, new RouteEntry(activityPackage + ".MainActivity"));
        routes.put(UrlConstants.COMMISSION_HISTORY, new RouteEntry(activityPackage + ".partnerinfo.income.IncomeActivity"));
        routes.put(UrlConstants.COMMISSION_VIPLIST, new RouteEntry(activityPackage + ".partnerinfo.vip.ViplistActivity"));
        routes.put(UrlConstants.COMMISSION_ACHIEVEMENT, new RouteEntry(activityPackage + ".partnerinfo.performance.PerformanceManagementActivity"));
        routes.put(UrlConstants.MESSAGE_LIST, new RouteEntry(activityPackage + ".MainActivity"));
        routes.put(UrlConstants.MESSAGE_PROMOTION, new RouteEntry(activityPackage + ".message.activities.MessageActivitiesActivity"));
        routes.put(UrlConstants.MESSAGE_NOTICE, new RouteEntry(activityPackage + ".message.notice.MessageNoticeActivity"));
        routes.put(UrlConstants.USER_HOME, new RouteEntry(activityPackage + ".MainActivity"));
        routes.put(UrlConstants.USER_INFO, new RouteEntry(activityPackage + ".user.profile.ProfileActivity"));
        routes.put(UrlConstants.COMMISSION_ORDERS, new RouteEntry(activityPackage + ".OrderListActivity"));
        routes.put(UrlConstants.USER_LOGIN, new RouteEntry(activityPackage + ".LoginActivity"));
        routes.put(UrlConstants.USER_REGISTER, new RouteEntry(activityPackage + ".RegisterActivity"));
        routes.put(UrlConstants.USER_SET, new RouteEntry(activityPackage + ".SettingActivity"));
        routes.put(UrlConstants.USER_KEFU, new RouteEntry(activityPackage + ".MyContactActivity"));
        routes.put(UrlConstants.USER_ABOUT, new RouteEntry(activityPackage + ".AboutActivity"));
    }

    private void registerPartnerRoutes() {
        routes.put(UrlConstants.HOME, new RouteEntry(activityPackage + ".main.MainActivity"));
        routes.put(UrlConstants.MESSAGE_LIST, new RouteEntry(activityPackage + ".main.MainActivity"));
        routes.put(UrlConstants.USER_HOME, new RouteEntry(activityPackage + ".main.MainActivity"));
        routes.put(UrlConstants.USER_LOGIN, new RouteEntry(activityPackage + ".login.LoginActivity"));
        routes.put(UrlConstants.USER_SET, new RouteEntry(activityPackage + ".setting.SettingActivity"));
    }

    /**
     * Creates the table on the first call and returns that same object afterwards; the Context
     * argument only reaches the constructor.
     */
    public static RouteTable getInstance(Context context) {
        if (instance == null) {
            instance = new RouteTable(context);
        }
        return instance;
    }
}
