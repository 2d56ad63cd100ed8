/*
 * Holds the settings of one CommonTab entry: label, colour strings and drawable ids for the normal
 * and selected looks, starting selection flag and click callbacks.
 */
package com.norvonix.common.bean;

import android.view.View;

import com.norvonix.common.view.CommonTab;

public class CommonTabBean {
    public String text = "";
    public int img_res = -1;
    public String text_color = "";
    public String text_color_clicked = "";
    public int img_res_clicked = -1;
    public boolean isClick = false;
    public CommonTab.CommonTabClick click;
    public View.OnClickListener listener;
}
