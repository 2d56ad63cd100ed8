/*
 * MetaBean pairs an int count with a has_next paging flag; they read 0 and false when not sent.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of search/v1/search: one page of the items matching a word.
 */
public class SearchResultBean {

    private MetaBean meta;
    private List<ResultsBean> results;

    public MetaBean getMeta() {
        return meta;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class MetaBean {
        private int count;
        private boolean has_next;

        public int getCount() {
            return count;
        }

        public boolean isHas_next() {
            return has_next;
        }
    }

    /**
     * Adds no fields: a search result has OptemplateBean's item fields and equals by num_iid, so
     * it matches op items that have the same id.
     */
    public static class ResultsBean extends OptemplateBean.ResultsBean {
    }
}
