package com.norvonix.partner.bean;

/**
 * Answer of proxy/v1/tpwd: an item's share code.
 */
public class Tpwd {

    private String results;

    public String getResults() {
        return results;
    }
}
