/*
 * Holds the route keys shared by RouteTable and UrlRouter: each is HOST followed by a path, with
 * no scheme and no query, because the router strips both before it looks a key up.
 */
package com.norvonix.partner.router;

public class UrlConstants {

	/**
	 * HOST is a compile-time constant, so this qualified reference ahead of its declaration still
	 * yields "m.deals-portal.example/op/jv" rather than reading an uninitialised field.
	 */
	public static final String OP_JV = UrlConstants.HOST + "/op/jv";
	public static final String OP_JIUK = UrlConstants.HOST + "/op/jiuk";
	public static final String NOVICE_PARTNER = UrlConstants.HOST + "/op/novice/partner";
	public static final String NOVICE_VIP = UrlConstants.HOST + "/op/novice/vip";
	public static final String OP_MOMENTS = UrlConstants.HOST + "/op/moments";

	/* 我的收入 */
	public static final String INCOME_HISTORY = UrlConstants.HOST + "/income/history";
	/**
	 * USER_ORDERS and COMMISSION_ORDERS are different keys that RouteTable sends to the same order
	 * list activity.
	 */
	public static final String USER_ORDERS = UrlConstants.HOST + "/user/orders";
	public static final String INCOME_ACCOUNT = UrlConstants.HOST + "/income/account";
	public static final String INCOME_BILL = UrlConstants.HOST + "/income/bill";
	public static final String INCOME_APPLY = UrlConstants.HOST + "/income/apply";

	public static final String CM_VIP = UrlConstants.HOST + "/cm/vip";
	public static final String CM_PARTNER = UrlConstants.HOST + "/cm/partner";


	/**
	 * UrlRouter treats a URL as in-app only when its scheme-less text starts with this value, so
	 * changing it changes which links open native pages.
	 */
	public static final String HOST = "m.deals-portal.example";

	// main
	public static final String HOME = HOST + "/home";
	/**
	 * HOME, this key, MESSAGE_LIST and USER_HOME are the four keys UrlRouter turns into main_tab
	 * values 0, 1, 2 and 3, in that order.
	 */
	public static final String COMMISSION_HOME = HOST + "/commission/home";
	public static final String COMMISSION_HISTORY = HOST + "/commission/history";
	public static final String COMMISSION_VIPLIST = HOST + "/commission/viplist";

	public static final String COMMISSION_ACHIEVEMENT = HOST + "/commission/achievement";
	public static final String COMMISSION_ORDERS = HOST + "/commission/orders";
	public static final String COMMISSION_DETAIL = HOST + "/commission/detail";

	public static final String MESSAGE_LIST = HOST + "/message/list";
	public static final String MESSAGE_PROMOTION = HOST + "/message/promotion";
	public static final String MESSAGE_NOTICE = HOST + "/message/notice";

	public static final String USER_HOME = HOST + "/user/home";
	public static final String USER_INFO = HOST + "/user/info";

	// user
	public final static String USER_LOGIN = HOST + "/user/login";
	public final static String USER_REGISTER = HOST + "/user/register";
	public final static String USER_SET= HOST + "/user/set";
	public final static String USER_AUTH = HOST + "/user/auth";
	public static final String USER_KEFU = HOST + "/user/kefu";
	public static final String USER_ABOUT = HOST + "/user/about";

	//goods
	public static final String GOODS_DETAIL = HOST + "/goods/detail";

	//common
	public static final String H5_WEB = HOST + "/h5/web";
	public static final String COMMON_WEB = HOST + "/common/web";
	public static final String GOODS_SEARCH = HOST + "/goods/search";

	//op
	public static final String OP_MAMAYOUXUAN=HOST+"/op/mamayouxuan";
	public static final String OP_CATEGORY_COUPONS=HOST+"/op/category/coupons";
	public static final String OP_BRAND_COUPONS=HOST+"/op/brand_coupons";
	
}
