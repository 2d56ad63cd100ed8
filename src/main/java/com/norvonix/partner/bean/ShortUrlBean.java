package com.norvonix.partner.bean;

/**
 * Answer of operation/v1/short_url: the short form of a long share URL.
 */
public class ShortUrlBean {

    public MetaBean meta;
    public ResultsBean results;

    public static class MetaBean {
        public int code;
    }

    public static class ResultsBean {
        public String url;
    }
}
