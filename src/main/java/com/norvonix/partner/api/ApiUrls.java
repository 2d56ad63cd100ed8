/*
 * Holds the endpoint URLs the app calls, each built by appending a relative path to one shared
 * base address. PinpaitemaiActivity uses BRAND_COUPONS for its paged brand list.
 */
package com.norvonix.partner.api;

public class ApiUrls {
    /**
     * Ends with a slash, so every path below is written without a leading one. E.g. BRAND_COUPONS
     * becomes this base followed by optemplate/v1/brand_coupons, and changing the base moves every
     * endpoint at once.
     */
    private static final String BASE_URL = "https://api.shop.example/api/";
    /**
     * Every final String field here is a compile-time constant, so javac copies its value into
     * calling classes; callers must be recompiled after a change.
     */
    public static final String BANNER = BASE_URL + "operation/v1/index/banner";
    public static final String PARTNER = BASE_URL + "operation/v1/index2/partner";
    public static final String SHORT_URL = BASE_URL + "operation/v1/short_url";
    /**
     * The optemplate/v1 group, from here through NOVICE, shares one path prefix.
     */
    public static final String OPTEMPLATE_ITEMS = BASE_URL + "optemplate/v1/items";
    public static final String MAMA_YOUXUAN = BASE_URL + "optemplate/v1/mama_youxuan";
    public static final String COUPONS = BASE_URL + "optemplate/v1/coupons";
    public static final String BRAND_COUPONS = BASE_URL + "optemplate/v1/brand_coupons";
    public static final String JIUK = BASE_URL + "optemplate/v1/jiuk";
    public static final String JVHUASUAN = BASE_URL + "optemplate/v1/jvhuasuan";
    public static final String NOVICE = BASE_URL + "optemplate/v1/novice";
    public static final String SHARE_INFO = BASE_URL + "operation/v1/share_info";
    public static final String TPWD = BASE_URL + "proxy/v1/tpwd";
    public static final String USER_CENTER = BASE_URL + "proxy/v1/user_center";
    public static final String SHARE_CONFIG = BASE_URL + "operation/v1/shareconfig";
    public static final String ITEM_DETAIL = BASE_URL + "items/list/v1/detail";
    /**
     * Not final, so it is not inlined into callers and any code may reassign it at runtime.
     * Readers get the current value, which can differ from this initial one.
     */
    public static String TBK_PID = BASE_URL + "items/list/v1/tbkpid";
    /**
     * The passport paths have no version segment, unlike the others.
     */
    public static final String VERIFY_CODE = BASE_URL + "passport/verify_code";
    public static final String LOGIN_VERIFY_CODE = BASE_URL + "passport/login_verify_code";
    public static final String REGISTER = BASE_URL + "passport/register";
    public static final String LOGIN = BASE_URL + "passport/login";
    public static final String LOGOUT = BASE_URL + "passport/logout";
    public static final String INCOME = BASE_URL + "proxy/v1/income";

    public static final String NONPROXY_INCOME = BASE_URL + "proxy/v1/nonproxy_income";
    public static final String SEARCH_CATEGORY = BASE_URL + "search/v1/category";
    public static final String DEALS = BASE_URL + "items/list/v1/deals";
    public static final String HOT_WORDS = BASE_URL + "operation/v1/words";
    public static final String CATEGORY = BASE_URL + "operation/v1/category";
    public static final String MY_VIP = BASE_URL + "proxy/v1/my_vip";
    public static final String MY_PARTNER = BASE_URL + "proxy/v1/my_partner";
    public static final String SETTLEMENT_INCOME = BASE_URL + "proxy/v1/settlement_income";
    public static final String SUGGEST = BASE_URL + "search/v1/suggest";
    public static final String SET_ZFB_ACCOUNT = BASE_URL + "proxy/v1/set_zfb_account";
    public static final String UPLOAD_IMAGE = BASE_URL + "proxy/v1/upload_image";
    public static final String MY_CONTACT = BASE_URL + "proxy/v1/my_contact";
    public static final String HISTORY_INCOME = BASE_URL + "proxy/v1/history_income";
    public static final String CAMPUS = BASE_URL + "proxy/v1/campus";
    public static final String NO_PROXY_INFO = BASE_URL + "operation/v1/no_proxy_info";
    public static final String ITEM_MATERIAL = BASE_URL + "operation/v1/item_material";
    public static final String MY_ORDER = BASE_URL + "proxy/v1/my_order";
    public static final String APPLY_PROXY = BASE_URL + "proxy/v1/apply_proxy";
    public static final String SEARCH = BASE_URL + "search/v1/search";
}
