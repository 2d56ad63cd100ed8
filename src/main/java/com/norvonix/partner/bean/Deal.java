package com.norvonix.partner.bean;

/**
 * Answer of items/list/v1/deals: one page of a category's deals.
 */
public class Deal extends OptemplateBean {
}
