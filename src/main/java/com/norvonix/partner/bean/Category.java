/*
 * Wraps one list, so a tab's position is its index in that list; category_id is held as a String,
 * not a number, and its getter returns it unchanged.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of operation/v1/category: the home tabs, one per category.
 */
public class Category {

    private List<CategoryBean> category;

    public List<CategoryBean> getCategory() {
        return category;
    }

    public static class CategoryBean {
        private String category_id;
        private String title;

        public String getCategory_id() {
            return category_id;
        }

        public String getTitle() {
            return title;
        }
    }
}
