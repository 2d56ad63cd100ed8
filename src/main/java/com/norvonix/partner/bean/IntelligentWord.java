package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of search/v1/suggest: the words suggested for the typed text.
 */
public class IntelligentWord {

    private MetaBean meta;
    private List<String> results;

    public MetaBean getMeta() {
        return meta;
    }

    public List<String> getResults() {
        return results;
    }

    public static class MetaBean {
        private int code;

        public int getCode() {
            return code;
        }
    }
}
