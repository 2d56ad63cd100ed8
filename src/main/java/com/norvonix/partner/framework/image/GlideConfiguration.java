/*
 * Glide module that asks Glide to prefer RGB_565 decoding, which uses two bytes per pixel against
 * four for ARGB_8888. This roughly halves bitmap memory for opaque images, and registerComponents
 * adds nothing, so Glide's default loaders stay in place.
 */
package com.norvonix.partner.framework.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
    }

    /**
     * Left empty; no components are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
