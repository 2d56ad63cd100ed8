/*
 * Stand-in for the Alibaba Baichuan trade SDK's show parameters; the stand-in's show reads none.
 */
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {

    public AlibcShowParams(OpenType openType, boolean clearHistory) {
    }
}
