/*
 * Wraps the views returned by createPages in a ViewPager that fills the screen, one view per page
 * in list order, and calls onGuideFinished when the last page is clicked.
 */
package com.norvonix.partner.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.norvonix.partner.abstraction.BaseActivity;

import java.util.List;

/**
 * Shows the pages of a guide one per screen; a tap on the last page ends the guide.
 */
public abstract class BaseGuideActivity extends BaseActivity {

    protected abstract List<View> createPages();

    protected abstract void onGuideFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per onCreate; the adapter adds and removes these same instances rather than
        // creating new ones, so each page keeps its state while it is off screen.
        final List<View> pages = createPages();
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // destroyItem removes the view from the container, which lets it be added here
                // again later.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // createPages must return at least one view, because the last one is fetched to receive
        // the click.
        pages.get(pages.size() - 1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuideFinished();
            }
        });
        setContentView(pager);
    }

}
