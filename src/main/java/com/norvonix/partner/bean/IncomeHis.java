/*
 * Each ResultsBean is one past entry with a label, a value and its own commission tiles. The
 * results list is returned as the stored object.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of proxy/v1/history_income: one page of past income, each with its commission tiles.
 */
public class IncomeHis {

    private List<ResultsBean> results;

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class ResultsBean {
        private String label;
        private String value;
        private List<CommissionsBean> commissions;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public List<CommissionsBean> getCommissions() {
            return commissions;
        }

        /**
         * Adds nothing: it takes label and value and their getters from Income's CommissionsBean,
         * so code written for the parent type takes both.
         */
        public static class CommissionsBean extends Income.ResultsBean.CommissionsBean {
        }
    }
}
