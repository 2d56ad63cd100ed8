/*
 * Applies one visibility value to every given view, skipping null entries.
 */
package com.norvonix.partner.util;

import android.view.View;

public class ViewVisibilityUtils {

    public static void setVisibilityAll(int visibility, View... views) {
        for (View view: views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

}
