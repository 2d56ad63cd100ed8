/*
 * MetaBean carries the paging flag and an optional PicBean header, and results holds item rows
 * whose identity is num_iid alone. Deal and SearchResultBean.ResultsBean build on this, so they
 * share the item fields and the num_iid equality. Getters return the stored fields directly.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of the paged op-template lists (optemplate/v1/coupons, brand_coupons, jiuk, jvhuasuan,
 * mama_youxuan, novice): one page of items, with an optional header picture.
 */
public class OptemplateBean {

    private MetaBean meta;
    private List<ResultsBean> results;

    public MetaBean getMeta() {
        return meta;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class MetaBean {
        private boolean has_next;
        /**
         * pic is null when the answer has no header picture, so callers check it before reading
         * its URL or size.
         */
        private PicBean pic;

        public boolean isHas_next() {
            return has_next;
        }

        public PicBean getPic() {
            return pic;
        }

        public static class PicBean {
            private String pic_url;
            private int width;
            private int height;

            public String getPic_url() {
                return pic_url;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }
    }

    public static class ResultsBean {
        private long num_iid;
        private String title;
        private String pic_url;
        private String url;
        private String item_description;
        private int user_type;
        private int volume;
        private String use_quan_price;
        private String zk_final_price;
        private String zhuan_price;
        private String coupon_price;

        public long getNum_iid() {
            return num_iid;
        }

        public String getTitle() {
            return title;
        }

        public String getPic_url() {
            return pic_url;
        }

        public String getUrl() {
            return url;
        }

        public String getItem_description() {
            return item_description;
        }

        public int getUser_type() {
            return user_type;
        }

        public int getVolume() {
            return volume;
        }

        public String getUse_quan_price() {
            return use_quan_price;
        }

        public String getZk_final_price() {
            return zk_final_price;
        }

        public String getZhuan_price() {
            return zhuan_price;
        }

        public String getCoupon_price() {
            return coupon_price;
        }

        /** The same item: the op screens skip a page's items already shown (items.contains). */
        @Override
        public boolean equals(Object o) {
            // Compares num_iid only, so two rows with the same id but different prices or titles
            // are equal. instanceof also admits subclasses such as SearchResultBean.ResultsBean,
            // and null is never equal.
            return o instanceof ResultsBean && ((ResultsBean) o).num_iid == num_iid;
        }

        @Override
        public int hashCode() {
            // Folds the long into an int the same way as Long.hashCode, matching equals. num_iid 5
            // gives 5; 4294967296 (2^32) gives 4294967296 ^ 1, whose low 32 bits are 1.
            return (int) (num_iid ^ (num_iid >>> 32));
        }
    }
}
