/*
 * Two lists, banners and deal cards, with no link between them. IndexBanner extends this class, so
 * it has the same two lists and getters. Each getter returns the stored list itself, null when
 * that key was not sent.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of operation/v1/index2/partner: a category's banners and deal cards.
 */
public class Index {

    private List<BannerBean> banner;
    private List<ItemsBean> items;

    public List<BannerBean> getBanner() {
        return banner;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    public static class BannerBean {
        private int id;
        private String pic_url;
        private String link;

        public int getId() {
            return id;
        }

        public String getPic_url() {
            return pic_url;
        }

        public String getLink() {
            return link;
        }
    }

    public static class ItemsBean {
        /**
         * num_iid is a long, while the prices stay strings as in the other item types.
         */
        private long num_iid;
        private String title;
        private String pic_url;
        private String url;
        private int user_type;
        private String use_quan_price;
        private String zhuan_price;
        private String coupon_price;
        /**
         * Both coupon counts are separate ints, each 0 when not sent.
         */
        private int coupon_remain_count;
        private int coupon_total_count;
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

        public String getUrl() {
            return url;
        }

        public int getUser_type() {
            return user_type;
        }

        public String getUse_quan_price() {
            return use_quan_price;
        }

        public String getZhuan_price() {
            return zhuan_price;
        }

        public String getCoupon_price() {
            return coupon_price;
        }

        public int getCoupon_remain_count() {
            return coupon_remain_count;
        }

        public int getCoupon_total_count() {
            return coupon_total_count;
        }

        public int getVolume() {
            return volume;
        }
    }
}
