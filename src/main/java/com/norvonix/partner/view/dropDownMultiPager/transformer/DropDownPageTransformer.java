package com.norvonix.partner.view.dropDownMultiPager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The current page stands full size; the pages beside it sink and shrink a little.
 */
public class DropDownPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setTranslationY(page.getHeight() * (1f - scale) / 2);
    }

}
