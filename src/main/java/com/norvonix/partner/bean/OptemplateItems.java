package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of optemplate/v1/items: op templates, each a sized, coloured strip of picture tiles.
 */
public class OptemplateItems {

    private MetaBean meta;
    private List<ResultsBean> results;

    public MetaBean getMeta() {
        return meta;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class MetaBean {
        private int code;

        public int getCode() {
            return code;
        }
    }

    public static class ResultsBean {
        private int width;
        private int height;
        private String background_color;
        private List<ItemsBean> items;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getBackground_color() {
            return background_color;
        }

        public List<ItemsBean> getItems() {
            return items;
        }

        public static class ItemsBean {
            private String pic;
            private String url;
            private String background_color;
            private int ratio_width;
            private int ratio_height;
            private int ratio_top;
            private int ratio_left;

            public String getPic() {
                return pic;
            }

            public String getUrl() {
                return url;
            }

            public String getBackground_color() {
                return background_color;
            }

            public int getRatio_width() {
                return ratio_width;
            }

            public int getRatio_height() {
                return ratio_height;
            }

            public int getRatio_top() {
                return ratio_top;
            }

            public int getRatio_left() {
                return ratio_left;
            }
        }
    }
}
