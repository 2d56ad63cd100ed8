package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of items/list/v1/deals: one page of a category's deals.
 */
public class Deal {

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

        public boolean isHas_next() {
            return has_next;
        }
    }

    public static class ResultsBean {
        private long num_iid;
        private String title;
        private String pic_url;
        private String item_description;
        private String zk_final_price;
        private String use_quan_price;
        private String coupon_price;
        private String zhuan_price;
        private int volume;

        public long getNum_iid() {
            return num_iid;
        }

        public String getTitle() {
            return title;
        }

        public String getPic_url() {
            return pic_url;
        }

        public String getItem_description() {
            return item_description;
        }

        public String getZk_final_price() {
            return zk_final_price;
        }

        public String getUse_quan_price() {
            return use_quan_price;
        }

        public String getCoupon_price() {
            return coupon_price;
        }

        public String getZhuan_price() {
            return zhuan_price;
        }

        public int getVolume() {
            return volume;
        }
    }
}
