/*
 * Stand-in for the Alibaba Baichuan trade SDK's open type: Auto lets Android pick the app that
 * shows the page.
 */
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    Auto
}
