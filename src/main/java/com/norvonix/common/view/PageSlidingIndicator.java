/*
 * Builds one TextView tab per page of a ViewPager inside a horizontal LinearLayout and keeps that
 * row in step with the pager through a page change listener. Scroll callbacks store the page and
 * its fraction, scroll the row to centre that tab and request a redraw, while selection callbacks
 * recolour the tabs. onDraw then draws a line under the current tab, slid toward the next tab by
 * the stored fraction. setViewPager must be called after the pager has its adapter, because the
 * tabs are built from that adapter once.
 */
package com.norvonix.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page, titled by the adapter's getPageTitle. The tabs
 * share the width when they fit and scroll otherwise; a line under the tabs follows the pager.
 */
public class PageSlidingIndicator extends HorizontalScrollView {

    private static final int TEXT_COLOR = 0xff333333;
    private static final int SELECTED_TEXT_COLOR = 0xfff04848;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int tabPadding;
    private ViewPager viewPager;
    private TabItemOnClick onTabItemClick;
    private int currentPosition;
    private float currentOffset;

    /**
     * Kept in a field so that setViewPager can remove the same listener from an earlier pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            // position is the page at the left edge of the pager and positionOffset the fraction,
            // from 0 to 1, scrolled toward the next page.
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabStyles(position);
        }
    };

    public PageSlidingIndicator(Context context) {
        this(context, null);
    }

    public PageSlidingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport, together with weight 1 on each tab, makes the tabs share the width
        // when their total is narrower than the view; a wider row keeps wrap_content widths and
        // scrolls.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw unless this flag is cleared, and the underline is drawn in
        // onDraw.
        setWillNotDraw(false);
        indicatorHeight = dp(2);
        tabPadding = dp(12);
        indicatorPaint.setColor(SELECTED_TEXT_COLOR);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager stops that pager from moving this indicator as well.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no tabs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A registered TabItemOnClick receives the tap instead of the pager, so it
                    // must change the page itself if the tap should move the pager.
                    if (onTabItemClick != null) {
                        onTabItemClick.onTabClick(position);
                    } else {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the underline at the pager's current page with no offset, since no scroll
        // callback has arrived yet.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        updateTabStyles(currentPosition);
        invalidate();
    }

    public void setOnTabItemClick(TabItemOnClick onTabItemClick) {
        this.onTabItemClick = onTabItemClick;
    }

    private void updateTabStyles(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Example: a tab at left 200 with width 100 and offset 0.5 gives a centre of 300; in a
        // 400-wide view the row scrolls to 100, which puts that point in the middle. The offset is
        // scaled by the current tab's width, not the next tab's.
        int center = tab.getLeft() + tab.getWidth() / 2 + (int) (offset * tab.getWidth());
        scrollTo(center - getWidth() / 2, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        // Past the last tab getChildAt returns null, so the line stays under the current tab.
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (currentOffset > 0 && next != null) {
            // Example: a current tab spanning 0 to 100, a next tab spanning 100 to 250 and offset
            // 0.4 give a line from 40 to 160.
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // Tab bounds are relative to tabsContainer, so its own left edge is added.
        int x = tabsContainer.getLeft();
        canvas.drawRect(x + left, getHeight() - indicatorHeight, x + right, getHeight(), indicatorPaint);
    }

    private int dp(float value) {
        // The cast truncates to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface TabItemOnClick {
        void onTabClick(int position);
    }
}
