/*
 * Stand-in for the Alibaba Baichuan trade SDK's "my orders" page.
 */
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyOrdersPage extends AlibcBasePage {

    private int status;
    private boolean allOrders;

    public AlibcMyOrdersPage(int status, boolean allOrders) {
        this.status = status;
        this.allOrders = allOrders;
    }

    @Override
    public String getUrl() {
        return "https://h5.m.taobao.com/orders?status=" + status + "&all=" + allOrders;
    }
}
