/*
 * Gives the result of a picture upload: a status block with a code and message, and the stored
 * picture's address in retval.
 */
package com.norvonix.partner.bean;

/**
 * Answer of proxy/v1/upload_image: the address of the stored picture.
 */
public class UploadImg {

    private MetaBean meta;
    private ResultsBean results;

    public MetaBean getMeta() {
        return meta;
    }

    public ResultsBean getResults() {
        return results;
    }

    /**
     * code and msg tell success from failure; an unset code reads as 0.
     */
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
        private String retval;

        public String getRetval() {
            return retval;
        }
    }
}
