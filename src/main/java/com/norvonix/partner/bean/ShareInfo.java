/*
 * Gives the share sheet's title and text, with one block for each of four share types: app, vip,
 * partner and goods.
 */
package com.norvonix.partner.bean;

/**
 * Answer of operation/v1/share_info: the share sheet's title and text for each share type.
 */
public class ShareInfo {

    /**
     * Each of these fields is null until it is set, so a caller must check the block for the type
     * it wants.
     */
    private ShareInfoBean share_info_app;
    private ShareInfoBean share_info_vip;
    private ShareInfoBean share_info_partner;
    private ShareInfoBean share_info_goods;

    public ShareInfoBean getShare_info_app() {
        return share_info_app;
    }

    public ShareInfoBean getShare_info_vip() {
        return share_info_vip;
    }

    public ShareInfoBean getShare_info_partner() {
        return share_info_partner;
    }

    public ShareInfoBean getShare_info_goods() {
        return share_info_goods;
    }

    public static class ShareInfoBean {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
