package com.norvonix.partner.bean;

import java.io.Serializable;

/**
 * One tab of the order list: its title, the order state it asks for ("" for all) and the date the
 * list was opened with. Travels to OrderFragment in the "bean" argument.
 */
public class OrderType implements Serializable {

    private String title;
    private String type;
    private String date;

    public OrderType(String title, String type, String date) {
        this.title = title;
        this.type = type;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
