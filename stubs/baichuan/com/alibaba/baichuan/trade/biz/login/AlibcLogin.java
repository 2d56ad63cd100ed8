/*
 * Stand-in for the Alibaba Baichuan login SDK: the Taobao sign-in is not rebuilt; showing the
 * login signs in at once and reports success, and isLogin answers from that state, which is kept
 * in the app's storage (KernelContext's context) as the SDK keeps its session.
 */
package com.alibaba.baichuan.trade.biz.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.ali.auth.third.core.context.KernelContext;

public class AlibcLogin {

    private static final AlibcLogin INSTANCE = new AlibcLogin();

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences session() {
        return KernelContext.getApplicationContext().getSharedPreferences("alibc_login", Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        return session().getBoolean("logged_in", false);
    }

    public void showLogin(AlibcLoginCallback callback) {
        session().edit().putBoolean("logged_in", true).apply();
        callback.onSuccess(0);
    }
}
