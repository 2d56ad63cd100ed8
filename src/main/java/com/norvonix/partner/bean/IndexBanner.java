package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of operation/v1/index/banner: the banners of one category.
 */
public class IndexBanner {

    private List<BannerBean> banner;

    public List<BannerBean> getBanner() {
        return banner;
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
}
