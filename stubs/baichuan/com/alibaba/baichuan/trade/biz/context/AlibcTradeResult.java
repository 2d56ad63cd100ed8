/*
 * Stand-in for the Alibaba Baichuan trade SDK's result, handed over when a page opened.
 */
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {
}
