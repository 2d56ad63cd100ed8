/*
 * Gives the shape of the settlement income answer. MetaBean holds the payout account row and a
 * styled summary block whose padding, colour and text runs are given by the server. ResultsBean
 * holds one bill per entry. Every class has only getters, so a string or list field that is never
 * set reads as null and an int field reads as 0.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of proxy/v1/settlement_income: the payout account row, the summary block and the bills.
 */
public class SettlementIncome {

    /**
     * Header of the answer: the account row and the summary block.
     */
    private MetaBean meta;
    /**
     * The bills in the order the list holds them; null when the list was never set.
     */
    private List<ResultsBean> results;

    public MetaBean getMeta() {
        return meta;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class MetaBean {
        private AccountBean account;
        private TitleBean title;

        public AccountBean getAccount() {
            return account;
        }

        public TitleBean getTitle() {
            return title;
        }

        /**
         * One row of the account area: its text and the address it leads to.
         */
        public static class AccountBean {
            private String title;
            private String url;

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }
        }

        /**
         * The summary block: padding around it, a background colour kept as text, and the labels
         * drawn inside it.
         */
        public static class TitleBean {
            /**
             * Plain ints, so a padding that is never set is 0 rather than null.
             */
            private int horizontal_padding;
            private int vertical_padding;
            private String background_color;
            private List<ContentsBean> contents;

            public int getHorizontal_padding() {
                return horizontal_padding;
            }

            public int getVertical_padding() {
                return vertical_padding;
            }

            public String getBackground_color() {
                return background_color;
            }

            public List<ContentsBean> getContents() {
                return contents;
            }

            /**
             * One text run of the summary block, with its own size and colour.
             */
            public static class ContentsBean {
                private String label;
                private int font_size;
                private String font_color;

                public String getLabel() {
                    return label;
                }

                public int getFont_size() {
                    return font_size;
                }

                public String getFont_color() {
                    return font_color;
                }
            }
        }
    }

    /**
     * One bill; all four values are kept as strings, so any number or status arrives already
     * formatted for display.
     */
    public static class ResultsBean {
        private String date;
        private String month_total;
        private String price;
        private String state;

        public String getDate() {
            return date;
        }

        public String getMonth_total() {
            return month_total;
        }

        public String getPrice() {
            return price;
        }

        public String getState() {
            return state;
        }
    }
}
