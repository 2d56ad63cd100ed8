/*
 * Keeps the same code-and-message meta as Login in its own nested class, plus a results part
 * holding one title string. Reading the title takes getResults().getTitle(), with results null
 * when not sent.
 */
package com.norvonix.partner.bean;

/**
 * Answer of passport/logout.
 */
public class Logout {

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
