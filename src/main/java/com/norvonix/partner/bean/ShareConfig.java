/*
 * Gives the share content for one type and platform: a title, a description, the link to share and
 * a picture address.
 */
package com.norvonix.partner.bean;

/**
 * Answer of operation/v1/shareconfig: what to share for a type on a platform.
 */
public class ShareConfig {

    private ShareConfigBean share;

    public ShareConfigBean getShare() {
        return share;
    }

    /**
     * The title, desc and share_url fields can be changed after parsing, for example to put a
     * shortened link in place of share_url; pic_url can only be read.
     */
    public static class ShareConfigBean {
        private String title;
        private String desc;
        private String share_url;
        private String pic_url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getShare_url() {
            return share_url;
        }

        public void setShare_url(String share_url) {
            this.share_url = share_url;
        }

        public String getPic_url() {
            return pic_url;
        }
    }
}
