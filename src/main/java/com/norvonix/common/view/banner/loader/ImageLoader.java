package com.norvonix.common.view.banner.loader;

import android.content.Context;
import android.view.View;

/**
 * Shows one banner image: path is the element of the list handed to Banner.setImages, imageView
 * the page's ImageView.
 */
public interface ImageLoader {
    void displayImage(Context context, Object path, View imageView);
}
