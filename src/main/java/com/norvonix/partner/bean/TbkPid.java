package com.norvonix.partner.bean;

/**
 * Answer of items/list/v1/tbkpid: the coupon link of an item for the user's ad position.
 */
public class TbkPid {

    private ResultsBean results;

    public ResultsBean getResults() {
        return results;
    }

    public static class ResultsBean {
        private String coupon_click_url;

        public String getCoupon_click_url() {
            return coupon_click_url;
        }
    }
}
