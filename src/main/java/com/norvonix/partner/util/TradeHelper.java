/*
 * Wraps the trade SDK: a login check, a login dialog whose outcome goes to an optional listener,
 * and ways to open trade pages by item id or by URL. Every page opens through show, which uses the
 * SDK's Auto open type, an empty extra-parameter map and a callback whose success and failure
 * methods are empty. Callers therefore learn nothing of a trade's result. openH5Page simply calls
 * openPage.
 */
package com.norvonix.partner.util;

import android.app.Activity;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;

import java.util.HashMap;

/**
 * The trade login and the trade pages (item detail, coupon link, Taobao page), through the
 * Baichuan trade SDK.
 */
public class TradeHelper {

    public interface LoginListener {
        void onSuccess(int code);

        void onFailure(int code, String msg);
    }

    public static boolean isTradeLoggedIn() {
        return AlibcLogin.getInstance().isLogin();
    }

    /**
     * The listener may be null when the caller needs no answer.
     */
    public static void login(final LoginListener listener) {
        // Both callback methods check the listener for null before passing the SDK's code and
        // message through unchanged.
        AlibcLogin.getInstance().showLogin(new AlibcLoginCallback() {
            @Override
            public void onSuccess(int code) {
                if (listener != null) {
                    listener.onSuccess(code);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
            }
        });
    }

    public static void showItemDetail(Activity activity, String itemId) {
        // The detail page is built from the item id alone.
        show(activity, new AlibcDetailPage(itemId));
    }

    public static void openPage(Activity activity, String url) {
        show(activity, urlPage(url));
    }

    public static void openH5Page(Activity activity, String url) {
        openPage(activity, url);
    }

    /**
     * An anonymous page whose only override is getUrl, returning the given URL.
     */
    private static AlibcBasePage urlPage(final String url) {
        return new AlibcBasePage() {
            @Override
            public String getUrl() {
                return url;
            }
        };
    }

    private static void show(Activity activity, AlibcBasePage page) {
        // The empty HashMap means no extra parameters reach the SDK.
        AlibcTrade.show(activity, page, new AlibcShowParams(OpenType.Auto, false), null,
                new HashMap<String, String>(), new AlibcTradeCallback() {
                    @Override
                    public void onTradeSuccess(AlibcTradeResult tradeResult) {
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
    }

}
