package com.norvonix.partner.bean;

/**
 * Answer of operation/v1/no_proxy_info: the banner, title and comments shown to those who are not
 * partners.
 */
public class NoProxyInfo extends Income {
}
