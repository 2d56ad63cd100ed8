/*
 * Full-screen image pager for a list of image URLs handed over in a Serializable MaterialImgsBean.
 * It opens at the bean's startIndex and shows a one-based "current / total" counter, which
 * pageChangeListener updates on each page change and showInitialPageNumber sets once at start.
 */
package com.norvonix.partner.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvonix.common.view.ViewPagerFixed;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.framework.image.ImageLoader2;

import java.io.Serializable;
import java.util.List;

@SuppressLint("SetTextI18n")
public class DetailMaterialImgsActivity extends BaseActivity{

    private MaterialImgsBean bean;

    private MaterialPagerAdapter adapter;

    private ViewPagerFixed viewPager;

    private TextView numberText;

    /**
     * The bean goes through the Intent as a Serializable extra under "bean"; readBean reads it
     * back with the same key.
     */
    public static void start(Context context, MaterialImgsBean bean) {
        Intent intent = new Intent();
        intent.setClass(context, DetailMaterialImgsActivity.class);
        intent.putExtra("bean", bean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_material_imgs);
        readBean();
        setupViewPager();
        showInitialPageNumber();
    }

    private void readBean(){
        Intent intent= getIntent();
        bean = (MaterialImgsBean) intent.getSerializableExtra("bean");
    }

    private void setupViewPager() {
        adapter = new MaterialPagerAdapter();
        numberText=findViewById(R.id.detail_material_imgs_num);
        viewPager =findViewById(R.id.detail_material_imgs_viewpager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Must follow setAdapter, since the pager can only move to a page the adapter has.
        viewPager.setCurrentItem(bean.startIndex);
        adapter.notifyDataSetChanged();
    }

    private void showInitialPageNumber(){
        // setCurrentItem does not report the page it starts on
        pageChangeListener.onPageSelected(viewPager.getCurrentItem());
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // One-based counter: position 2 of 5 URLs shows "3 / 5".
            numberText.setText(position+1+" / "+bean.imageUrls.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private class MaterialPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return bean.imageUrls.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView loaded from its URL. The view itself is the page key,
            // which is why isViewFromObject compares identity and destroyItem removes it from the
            // container.
            ImageView imageView=new ImageView(container.getContext());
            ImageLoader2.getInstance().load(imageView,bean.imageUrls.get(position));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }
    }

    public static class MaterialImgsBean implements Serializable {
        public List<String> imageUrls;
        /**
         * Zero-based index of the first image shown; defaults to the first.
         */
        public int startIndex=0;
    }
}
