/*
 * Gives the user tab's menu as a list of groups. Each group is a list of rows, and each row has a
 * title and a target address.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of proxy/v1/user_center: the user tab's menu, in groups of rows.
 */
public class UserCenter {

    private ResultsBean results;

    public ResultsBean getResults() {
        return results;
    }

    public static class ResultsBean {
        /**
         * The outer list holds the groups in display order, and each inner list holds that group's
         * rows.
         */
        private List<List<SectionsBean>> sections;

        public List<List<SectionsBean>> getSections() {
            return sections;
        }

        public static class SectionsBean {
            private String title;
            private String url;

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
