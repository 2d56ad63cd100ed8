package com.norvonix.partner.bean;

/**
 * Answer of operation/v1/index/banner: the banners of one category.
 */
public class IndexBanner extends Index {
}
