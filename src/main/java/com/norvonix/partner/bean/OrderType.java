package com.norvonix.partner.bean;

import java.io.Serializable;

/**
 * One tab of the order list: its title and the order state it asks for ("" for all). Travels to
 * OrderFragment in the "bean" argument.
 */
public class OrderType implements Serializable {

    private String title;
    private String type;

    public OrderType(String title, String type, String date) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
