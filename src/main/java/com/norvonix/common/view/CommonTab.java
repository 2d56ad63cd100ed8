/*
 * Builds a row of tabs from CommonTabBean entries, inflating one item view per bean and keeping
 * its text and image views in lists indexed like the beans. A tab looks selected when its colour
 * and drawable are switched to the clicked values, either after a click whose callback returns
 * true or through setCurPosition.
 */
package com.norvonix.common.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.common.R;
import com.norvonix.common.bean.CommonTabBean;

import java.util.ArrayList;
import java.util.List;

public class CommonTab extends LinearLayout {

    private LinearLayout mContainer;
    private List<CommonTabBean> mBeans;
    /**
     * Text and image views per tab, at the same index as their bean, so click handlers and
     * setCurPosition can restyle every tab.
     */
    private ArrayList<TextView> tabTexts=new ArrayList<>();
    private ArrayList<ImageView> tabImages=new ArrayList<>();

    public CommonTab(Context context) {
        super(context);
        initView();
    }

    public CommonTab(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CommonTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_common_tab, this);
        mContainer=findViewById(R.id.tab_container);
    }

    /**
     * 初始化数据
     */
    public void setDataBean(List<CommonTabBean> beans){
        // Kept for setCurPosition; the same list object is used by the click handlers, so later
        // changes to it show up in both.
        mBeans=beans;
        // A later call replaces the item views and the entries of tabTexts and tabImages of the earlier one.
        mContainer.removeAllViews();
        tabTexts.clear();
        tabImages.clear();
        for(int i=0;i<beans.size();i++){
            View view=inflate(getContext(),R.layout.view_common_tab_item,null);
            // Every tab gets weight 1, so tabs share the container equally; three beans give each
            // one third.
            LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight=1f;
            view.setLayoutParams(params);
            TextView tv=view.findViewById(R.id.tab_item_text);
            ImageView img=view.findViewById(R.id.tab_item_img);

            tv.setText(beans.get(i).text);
            // text_color and text_color_clicked must be strings Color.parseColor accepts, such as
            // #RRGGBB, or it throws IllegalArgumentException.
            tv.setTextColor(Color.parseColor(beans.get(i).text_color));
            // img_res and img_res_clicked must name existing drawables, or getDrawable throws
            // Resources.NotFoundException.
            img.setImageDrawable(getResources().getDrawable(beans.get(i).img_res));

            // The internal click handler below replaces this listener and calls it itself.
            view.setOnClickListener(beans.get(i).listener);

            // Sets the starting look; nothing here stops several beans from starting selected.
            if(beans.get(i).isClick){
                tv.setTextColor(Color.parseColor(beans.get(i).text_color_clicked));
                img.setImageDrawable(getResources().getDrawable(beans.get(i).img_res_clicked));
            }else {
                tv.setTextColor(Color.parseColor(beans.get(i).text_color));
                img.setImageDrawable(getResources().getDrawable(beans.get(i).img_res));
            }
            tabTexts.add(tv);
            tabImages.add(img);

            // Final copy of the index, so each handler knows its own tab.
            final int tabIndex = i;
            // The tab highlight moves only when the bean's click callback returns true; a bean with
            // no callback keeps it where it is.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bean's own listener runs on every click, before and regardless of the
                    // callback's result.
                    if (beans.get(tabIndex).listener != null) {
                        beans.get(tabIndex).listener.onClick(view);
                    }
                    if (beans.get(tabIndex).click != null && beans.get(tabIndex).click.onClick()) {
                        // Indices into tabTexts and beans line up, as setDataBean clears tabTexts first.
                        for (int i = 0; i < tabTexts.size(); i++) {
                            if (tabIndex == i) {
                                tabTexts.get(i).setTextColor(Color.parseColor(beans.get(i).text_color_clicked));
                                tabImages.get(i).setImageDrawable(getResources().getDrawable(beans.get(i).img_res_clicked));
                            } else {
                                tabTexts.get(i).setTextColor(Color.parseColor(beans.get(i).text_color));
                                tabImages.get(i).setImageDrawable(getResources().getDrawable(beans.get(i).img_res));
                            }
                        }
                    }
                }
            });
            mContainer.addView(view);
        }
    }

    /**
     * 手动设置选中位置
     */
    public void setCurPosition(int position){
        // Only restyles, with no listener or callback run; a position outside 0 to size minus 1
        // leaves every tab in its normal look.
        for (int i = 0; i < tabTexts.size(); i++) {
            if (position == i) {
                tabTexts.get(i).setTextColor(Color.parseColor(mBeans.get(i).text_color_clicked));
                tabImages.get(i).setImageDrawable(getResources().getDrawable(mBeans.get(i).img_res_clicked));
            } else {
                tabTexts.get(i).setTextColor(Color.parseColor(mBeans.get(i).text_color));
                tabImages.get(i).setImageDrawable(getResources().getDrawable(mBeans.get(i).img_res));
            }
        }
    }

    /**
     * Returning true makes the clicked tab the highlighted one; false keeps the current highlight.
     */
    public interface CommonTabClick {
        boolean onClick();
    }
}
