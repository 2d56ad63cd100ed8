/*
 * A MetaBean with one paging flag sits beside the list of ItemMaterialBean entries. Each entry
 * holds texts, three prices and a list of picture URLs. Getters return the stored values and lists
 * as they are, with no defaults added.
 */
package com.norvonix.partner.bean;

import java.util.List;

/**
 * Answer of operation/v1/item_material: one page of items with share texts and pictures.
 */
public class Monents {

    private MetaBean meta;
    private List<ItemMaterialBean> item_material;

    public MetaBean getMeta() {
        return meta;
    }

    public List<ItemMaterialBean> getItem_material() {
        return item_material;
    }

    public static class MetaBean {
        /**
         * has_next reads false when not sent, the same as a last page.
         */
        private boolean has_next;

        public boolean isHas_next() {
            return has_next;
        }
    }

    public static class ItemMaterialBean {
        /**
         * num_iid is a String here, unlike the long used by Detail, Index and OptemplateBean, so
         * ids from this type compare as text.
         */
        private String num_iid;
        private String desc;
        private String recommend_reason;
        private String material_desc;
        private String use_quan_price;
        private String zk_final_price;
        private String zhuan_price;
        private List<String> image;

        public String getNum_iid() {
            return num_iid;
        }

        public String getDesc() {
            return desc;
        }

        public String getRecommend_reason() {
            return recommend_reason;
        }

        public String getMaterial_desc() {
            return material_desc;
        }

        public String getUse_quan_price() {
            return use_quan_price;
        }

        public String getZk_final_price() {
            return zk_final_price;
        }

        public String getZhuan_price() {
            return zhuan_price;
        }

        public List<String> getImage() {
            return image;
        }
    }
}
