package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of operation/v1/no_proxy_info: the banner, title and comments shown to those who are not
 * partners.
 */
public class NoProxyInfo {

    private ResultsBean results;

    public ResultsBean getResults() {
        return results;
    }

    public static class ResultsBean {
        private String title;
        private TopAreaBean top_area;
        private List<CommentsBean> comments;

        public String getTitle() {
            return title;
        }

        public TopAreaBean getTop_area() {
            return top_area;
        }

        public List<CommentsBean> getComments() {
            return comments;
        }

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
