package com.norvonix.common.view.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page animations for {@link Banner#setBannerAnimation(Transformer)}.
 */
public abstract class Transformer implements ViewPager.PageTransformer {

    /** Pages slide side by side, unchanged. */
    public static final Transformer Default = new Transformer() {
        @Override
        public void transformPage(View page, float position) {
        }
    };
}
