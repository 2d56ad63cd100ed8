/*
 * Fetches the category list once per view creation and shows one CategoryFragment page per
 * category in a view pager linked to a tab strip. loadCategories fills the parallel categories and
 * fragments lists, which the inner pager adapter reads for page titles and pages, then refreshes
 * the adapter and attaches the tab strip. A loading dialog covers the request and is dismissed on
 * success or failure. The adapter shows and hides page fragments instead of letting them be
 * detached.
 */
package com.norvonix.partner.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvonix.common.view.PageSlidingIndicator;
import com.norvonix.common.view.ViewPagerFixed;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.bean.Category;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类标签页，每个分类对应一个子页面
 */
public class ProductFragment extends BaseFragment {

    private LoadingDialog loadingDialog;
    /**
     * Kept in step with fragments: position i of each describes the same category, because
     * getPageTitle and getItem index them separately.
     */
    private List<Category.CategoryBean> categories = new ArrayList<>();
    private CategoryPagerAdapter pagerAdapter;
    /**
     * Empty until the reply arrives, so the pager starts with no pages.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ViewPagerFixed viewPager;
    private PageSlidingIndicator tabStrip;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home, null);
        initViews(view);
        loadCategories();
        return view;
    }

    private void initViews(View view) {
        loadingDialog = new LoadingDialog(getContext());
        viewPager = (ViewPagerFixed) view.findViewById(R.id.view_pager);
        tabStrip = (PageSlidingIndicator) view.findViewById(R.id.tab_strip);
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    private void loadCategories() {
        loadingDialog.show();
        HttpClient.getInstance(getContext()).get().url(ApiUrls.CATEGORY).enqueue(new ResponseCallback<Category>() {
            @Override
            public void onSuccess(int statusCode, Category data) {
                try {
                    // Dismissed first, so the dialog closes even when a null body or list makes
                    // the lines below throw into the catch.
                    loadingDialog.dismiss();
                    categories = data.getCategory();
                    // Pages are built in category order so getItem(i) and getPageTitle(i) describe
                    // the same category; a view made again builds them anew.
                    fragments.clear();
                    for (int i = 0; i < categories.size(); i ++) {
                        fragments.add(CategoryFragment.newInstance(data.getCategory().get(i).getCategory_id()));
                    }
                    pagerAdapter.notifyDataSetChanged();
                    // Linked only after the adapter has been told about the new pages.
                    tabStrip.setViewPager(viewPager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // A failure only closes the dialog; the pager stays empty and nothing retries.
                loadingDialog.dismiss();
            }
        });
    }

    private class CategoryPagerAdapter extends FragmentPagerAdapter {
        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getTitle();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super finds or adds the fragment for this position, and the extra transaction makes
            // it visible again if destroyItem had hidden it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            getChildFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // super is not called, so a page leaving the pager's range is only hidden and stays in
            // the child fragment manager with its state. commitAllowingStateLoss avoids an
            // exception when this runs after state has been saved.
            Fragment fragment = (Fragment) object;
            getChildFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }
}
