/*
 * Holds the screen size in two public static fields that other code fills, converts dp to pixels
 * by display density, and finds a view's top measured from the status bar's lower edge. dp2px,
 * dip2px, dipToPx and scaleToPx all delegate to dpToPx.
 */
package com.norvonix.partner.util;

import android.content.Context;
import android.view.View;

/**
 * Screen size (set by ZerbaApplication at start) and dp to pixel conversion.
 */
public class DisplayUtils {

    public static int screenWidth;
    public static int screenHeight;

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
        // and gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPxCeil(Context context, float dp) {
        // Rounds up instead: 10.1 dp at density 1.5 is 15.15 and gives 16.
        return (int) Math.ceil(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int scaleToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * The view's top on screen, below the status bar.
     */
    public static int getViewTop(Context context, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // getIdentifier returns 0 when the platform has no such dimension, and then nothing is
        // subtracted.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return location[1] - (id > 0 ? context.getResources().getDimensionPixelSize(id) : 0);
    }

}
