package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of proxy/v1/my_vip and proxy/v1/my_partner: the people who joined with the user's invite
 * code.
 */
public class MyVip {

    private List<ResultsBean> results;

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class ResultsBean {
        private String title;
        private String date_info;
        private String avatar;

        public String getTitle() {
            return title;
        }

        public String getDate_info() {
            return date_info;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
