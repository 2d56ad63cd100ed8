/*
 * Three independent top-level parts: a MetaBean with one total_info string, a list of HotWordsBean
 * each holding one keyword, and a list of ResultsBean tiles, each with a category name, picture
 * URL and link. Each getter returns its stored part or list as is, null when not sent.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of search/v1/category: the coupon count line, hot words and category tiles of the search
 * tab.
 */
public class SearchCategory {

    private MetaBean meta;
    private List<HotWordsBean> hot_words;
    private List<ResultsBean> results;

    public MetaBean getMeta() {
        return meta;
    }

    public List<HotWordsBean> getHot_words() {
        return hot_words;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class MetaBean {
        private String total_info;

        public String getTotal_info() {
            return total_info;
        }
    }

    public static class HotWordsBean {
        private String keyword;

        public String getKeyword() {
            return keyword;
        }
    }

    public static class ResultsBean {
        private String category_name;
        private String pic_url;
        private String url;

        public String getCategory_name() {
            return category_name;
        }

        public String getPic_url() {
            return pic_url;
        }

        public String getUrl() {
            return url;
        }
    }
}
