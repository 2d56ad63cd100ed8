/*
 * Stand-in for the Alibaba Baichuan login SDK: the Taobao sign-in is not rebuilt; showing the
 * login signs in at once and reports success, and isLogin answers from that state.
 */
package com.alibaba.baichuan.trade.biz.login;

public class AlibcLogin {

    private static final AlibcLogin INSTANCE = new AlibcLogin();

    private boolean loggedIn;

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public void showLogin(AlibcLoginCallback callback) {
        loggedIn = true;
        callback.onSuccess(0);
    }
}
