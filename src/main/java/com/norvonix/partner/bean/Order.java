/*
 * A MetaBean with a code and a paging flag sits beside one page of ResultsBean orders. Each order
 * holds strings for its id, date, picture, title, payment, commission and income source, plus a
 * nested OrderStateBean with the state's title and two colours. Nothing here filters by state; the
 * page holds whatever was sent.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of proxy/v1/my_order: one page of the user's orders in one state.
 */
public class Order {

    private MetaBean meta;
    private List<ResultsBean> results;

    public MetaBean getMeta() {
        return meta;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class MetaBean {
        private int code;
        /**
         * has_next reads false when not sent, so a missing flag looks like the last page.
         */
        private boolean has_next;

        public int getCode() {
            return code;
        }

        public boolean isHas_next() {
            return has_next;
        }
    }

    public static class ResultsBean {
        private String order_id;
        private String order_date;
        private String order_pic;
        private String title;
        /**
         * Payments and commission are strings, kept as sent with no parsing.
         */
        private String payments;
        private String commission;
        private String income_source;
        private OrderStateBean order_state;

        public String getOrder_id() {
            return order_id;
        }

        public String getOrder_date() {
            return order_date;
        }

        public String getOrder_pic() {
            return order_pic;
        }

        public String getTitle() {
            return title;
        }

        public String getPayments() {
            return payments;
        }

        public String getCommission() {
            return commission;
        }

        public String getIncome_source() {
            return income_source;
        }

        public OrderStateBean getOrder_state() {
            return order_state;
        }

        public static class OrderStateBean {
            private String title;
            /**
             * Both colours are strings; their format comes from the answer and is not checked
             * here.
             */
            private String text_color;
            private String bg_color;

            public String getTitle() {
                return title;
            }

            public String getText_color() {
                return text_color;
            }

            public String getBg_color() {
                return bg_color;
            }
        }
    }
}
