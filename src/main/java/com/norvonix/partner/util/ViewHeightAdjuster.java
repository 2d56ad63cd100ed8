/*
 * Sets a child view's height to the space its parent has left after padding and the heights of its
 * other visible children.
 */
package com.norvonix.partner.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ViewHeightAdjuster {

    /**
     * 调整指定view的高度为parent中剩余的可用高度
     * @param parent 至于哪个parent中
     * @param view 指定的view
     * @param <T> 必须ViewGroup的子类
     */
    public static <T extends ViewGroup>
    void adjustHeightToRemaining(T parent, final View view) {

        if(parent == null || view == null || view.getParent() == null) {
            return;
        }

        // Uses laid-out heights from getHeight, which are zero before layout, and counts only
        // VISIBLE siblings, without their margins.
        int otherHeight = 0;
        for(int i=0; i<parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if(child == view) {
                continue;
            }
            if (child.getVisibility() == View.VISIBLE) {
                otherHeight += child.getHeight();
            }
        }

        // With a parent 1000px high, 20px padding at top and bottom and siblings totalling 300px,
        // remainingHeight = 1000 - 40 - 300 = 660. The check below skips setLayoutParams when the
        // view already has that height.
        int remainingHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom() - otherHeight;
        if(view.getHeight() + otherHeight == parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom()) {
            return;
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, remainingHeight);
        } else {
            lp.height = remainingHeight;
        }
        view.setLayoutParams(lp);
    }

}
