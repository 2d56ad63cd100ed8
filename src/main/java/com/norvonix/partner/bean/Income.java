/*
 * Two top-level parts: MetaBean tells who is asking, and one ResultsBean carries the fields for
 * both audiences side by side, with no rule here tying either set to is_partner. Totals are text,
 * not numbers. Commission tiles are label/value pairs, link rows add a url, and the invite side
 * adds a sized banner and a list of comment cards. NoProxyInfo reuses this whole type, and
 * IncomeHis reuses its CommissionsBean.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of proxy/v1/income: a partner's totals, commission tiles and link rows, or, for anyone
 * else, the banner, title and comments that invite them to apply.
 */
public class Income {

    private MetaBean meta;
    private ResultsBean results;

    public MetaBean getMeta() {
        return meta;
    }

    public ResultsBean getResults() {
        return results;
    }

    public static class MetaBean {
        private boolean is_partner;
        private String user_role;

        /**
         * Named isIs_partner because the field is is_partner; reads false when not sent.
         */
        public boolean isIs_partner() {
            return is_partner;
        }

        public String getUser_role() {
            return user_role;
        }
    }

    public static class ResultsBean {
        private String identity;
        /**
         * Money totals are strings, returned as sent; nothing here parses them.
         */
        private String grand_total;
        private String today_total;
        private String month_total;
        private String rule;
        private List<CommissionsBean> commissions;
        /**
         * A list of lists: each inner list is one group of link rows, so sections.get(1).get(0) is
         * the first row of the second group.
         */
        private List<List<SectionsBean>> sections;
        private String title;
        private TopAreaBean top_area;
        private List<CommentsBean> comments;

        public String getIdentity() {
            return identity;
        }

        public String getGrand_total() {
            return grand_total;
        }

        public String getToday_total() {
            return today_total;
        }

        public String getMonth_total() {
            return month_total;
        }

        public String getRule() {
            return rule;
        }

        public List<CommissionsBean> getCommissions() {
            return commissions;
        }

        public List<List<SectionsBean>> getSections() {
            return sections;
        }

        public String getTitle() {
            return title;
        }

        public TopAreaBean getTop_area() {
            return top_area;
        }

        public List<CommentsBean> getComments() {
            return comments;
        }

        public static class CommissionsBean {
            private String label;
            private String value;

            public String getLabel() {
                return label;
            }

            public String getValue() {
                return value;
            }
        }

        public static class SectionsBean {
            private String label;
            private String value;
            private String url;

            public String getLabel() {
                return label;
            }

            public String getValue() {
                return value;
            }

            public String getUrl() {
                return url;
            }
        }

        /**
         * Banner width and height are ints stored with the URL. A caller dividing by them gets 0
         * when they were not sent.
         */
        public static class TopAreaBean {
            private String pic_url;
            private String url;
            private int width;
            private int height;

            public String getPic_url() {
                return pic_url;
            }

            public String getUrl() {
                return url;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }

        public static class CommentsBean {
            private String icon;
            private String name;
            private String desc;

            public String getIcon() {
                return icon;
            }

            public String getName() {
                return name;
            }

            public String getDesc() {
                return desc;
            }
        }
    }
}
