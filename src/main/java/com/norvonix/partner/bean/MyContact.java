/*
 * One ResultsBean under results holds three strings: the qr_code_pic picture, a comment and a tip.
 * Reading any of them goes through getResults(), which is null when not sent.
 */
package com.norvonix.partner.bean;

/**
 * Answer of proxy/v1/my_contact: the user's contact card.
 */
public class MyContact {

    private ResultsBean results;

    public ResultsBean getResults() {
        return results;
    }

    public static class ResultsBean {
        private String qr_code_pic;
        private String comment;
        private String tip;

        public String getQr_code_pic() {
            return qr_code_pic;
        }

        public String getComment() {
            return comment;
        }

        public String getTip() {
            return tip;
        }
    }
}
