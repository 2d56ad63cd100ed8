/*
 * Stand-in for the Alibaba Baichuan trade SDK's page: a trade page is its web address.
 */
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {

    public abstract String getUrl();
}
