/*
 * Holds no data of its own: its two static nested classes are the two shapes "results" can take,
 * and the caller picks one by the flag before reading. A form group is flat text, flag and size
 * fields plus two nested lists, ContentsBean styled text runs and FieldsBean titles. The other
 * shape holds two texts and one nested TaskBean. Every getter returns the stored field itself with
 * no default added, so unset strings and lists come back null, ints 0 and booleans false.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Parts of the answer of proxy/v1/apply_proxy. With meta.apply_enabled true, "results" is a list
 * of groups of form fields (ResultsBean); with false, it is one object of help and task texts
 * (ResultsBeanFalse).
 */
public class ApplyProxy {

    /**
     * One group of the apply form. form_type and form_field are kept as plain strings, so any
     * choice of widget by type is made by callers.
     */
    public static class ResultsBean {
        private String form_type;
        private String form_field;
        private String field_id;
        private String field_value;
        private String title;
        private String placeholder;
        /**
         * The three booleans default to false, so an answer that leaves one out reads the same as
         * one that sends false.
         */
        private boolean disabled;
        private boolean enable_empty;
        private boolean bottom_line;
        private String background_color;
        /**
         * Padding is a bare int with no unit stored here; an absent value reads as 0.
         */
        private int horizontal_padding;
        private int vertical_padding;
        private String upload_to;
        private String form_url;
        /**
         * Both lists are returned as the same objects held here, so a caller that edits them
         * changes this group.
         */
        private List<ContentsBean> contents;
        private List<FieldsBean> fields;

        public String getForm_type() {
            return form_type;
        }

        public String getForm_field() {
            return form_field;
        }

        public String getField_id() {
            return field_id;
        }

        public String getField_value() {
            return field_value;
        }

        public String getTitle() {
            return title;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public boolean isEnable_empty() {
            return enable_empty;
        }

        public boolean isBottom_line() {
            return bottom_line;
        }

        public String getBackground_color() {
            return background_color;
        }

        public int getHorizontal_padding() {
            return horizontal_padding;
        }

        public int getVertical_padding() {
            return vertical_padding;
        }

        public String getUpload_to() {
            return upload_to;
        }

        public String getForm_url() {
            return form_url;
        }

        public List<ContentsBean> getContents() {
            return contents;
        }

        public List<FieldsBean> getFields() {
            return fields;
        }

        public static class ContentsBean {
            private String label;
            private String font_color;
            /**
             * Font size is an int with no unit stored here, 0 when not sent.
             */
            private int font_size;
            private boolean bold;

            public String getLabel() {
                return label;
            }

            public String getFont_color() {
                return font_color;
            }

            public int getFont_size() {
                return font_size;
            }

            public boolean isBold() {
                return bold;
            }
        }

        public static class FieldsBean {
            private String title;

            public String getTitle() {
                return title;
            }
        }
    }

    /**
     * Read in place of a list of ResultsBean. It shares no type with ResultsBean, so the two
     * shapes cannot be read through one reference.
     */
    public static class ResultsBeanFalse {
        private String title;
        private String help_info;
        private TaskBean task;

        public String getTitle() {
            return title;
        }

        public String getHelp_info() {
            return help_info;
        }

        public TaskBean getTask() {
            return task;
        }

        public static class TaskBean {
            private String title;
            private String info;
            private String button_title;
            private String url;

            public String getTitle() {
                return title;
            }

            public String getInfo() {
                return info;
            }

            public String getButton_title() {
                return button_title;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
