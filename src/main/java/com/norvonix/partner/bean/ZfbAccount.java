package com.norvonix.partner.bean;

/**
 * Answer of proxy/v1/set_zfb_account: the payout account binding.
 */
public class ZfbAccount {

    private MetaBean meta;
    private ResultsBean results;

    public MetaBean getMeta() {
        return meta;
    }

    public ResultsBean getResults() {
        return results;
    }

    public static class MetaBean {
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }

    public static class ResultsBean {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
