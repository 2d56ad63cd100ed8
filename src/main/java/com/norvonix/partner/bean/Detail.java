/*
 * A single ResultsBean under results holds every item value, and nested DetailPicsBean entries
 * carry each detail picture's URL with its width and height. Some fields are public with no
 * getter, so callers read them straight off the object. The rest go through getters that return
 * the stored value as is.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of items/list/v1/detail: one item with its pictures and coupon.
 */
public class Detail {

    public ResultsBean results;

    public ResultsBean getResults() {
        return results;
    }

    public static class ResultsBean {
        /**
         * num_iid is a long, while every price is kept as a string, so any sum or comparison needs
         * parsing by the caller.
         */
        public long num_iid;
        public String title;
        public String use_quan_price;
        public String zk_final_price;
        public String zhuan_price;
        public String coupon_price;
        public String reserve_price;
        public String item_description;
        public String material_desc;
        public int jump_type;
        private int user_type;
        private int volume;
        private String coupon_info;
        private List<String> small_images;
        private List<DetailPicsBean> detail_pics;

        public long getNum_iid() {
            return num_iid;
        }

        public String getTitle() {
            return title;
        }

        public String getZk_final_price() {
            return zk_final_price;
        }

        public String getReserve_price() {
            return reserve_price;
        }

        public int getUser_type() {
            return user_type;
        }

        public int getVolume() {
            return volume;
        }

        public String getCoupon_info() {
            return coupon_info;
        }

        public List<String> getSmall_images() {
            return small_images;
        }

        /**
         * The only setter in this type: it swaps the whole list reference, so callers can replace
         * the picture list on an object already built.
         */
        public void setSmall_images(List<String> small_images) {
            this.small_images = small_images;
        }

        public List<DetailPicsBean> getDetail_pics() {
            return detail_pics;
        }

        public static class DetailPicsBean {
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
}
