/*
 * Stand-in for the Alibaba Baichuan trade SDK's show parameters: how a trade page is opened.
 */
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {

    private OpenType openType;
    private boolean clearHistory;

    public AlibcShowParams(OpenType openType, boolean clearHistory) {
        this.openType = openType;
        this.clearHistory = clearHistory;
    }
}
