package com.norvonix.partner.bean;

/**
 * An answer read for its meta alone, such as the apply form's submit.
 */
public class Meta {

    private MetaBean meta;

    public MetaBean getMeta() {
        return meta;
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
}
