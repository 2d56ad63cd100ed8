package com.norvonix.partner.bean;

/**
 * What a screen hands to ShareUtils.openShareDialog: the share type ("app", "vip", "partner",
 * "detail") and, for "detail", the item.
 */
public class ShareBean {

    public String type;
    public Detail.ResultsBean dealBean;
}
