/*
 * Stand-in for the Alibaba Baichuan trade SDK's result: the page that was opened.
 */
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {

    public final String url;

    public AlibcTradeResult(String url) {
        this.url = url;
    }
}
