package com.norvonix.partner.bean;

import java.io.Serializable;
import java.util.List;

/**
 * What the share sheet knows about one share; it travels to the share screens in the "bean" extra.
 */
public class ShareDialogBean implements Serializable {

    public String type;
    public String platform;
    public String title;
    public String content;
    public String shareUrl;
    public String num_iid;
    public String deal_title;
    public String deal_desc;
    public String deal_tpwd;
    public String use_quan_price;
    public String zk_final_price;
    public String zhuan_price;
    public List<String> imgUrl;
}
