/*
 * Stand-in for the Alibaba Baichuan login SDK's callback: told how a sign-in ended.
 */
package com.alibaba.baichuan.trade.biz.login;

public interface AlibcLoginCallback {

    void onSuccess(int code);

    void onFailure(int code, String msg);
}
