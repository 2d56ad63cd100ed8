package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of proxy/v1/campus: the regions, or a region's schools, to pick from.
 */
public class Campus {

    private List<ResultsBean> results;

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class ResultsBean {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
