package com.norvonix.partner.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * A "#rrggbb" or "#aarrggbb" value as the server and the layouts give it.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

}
