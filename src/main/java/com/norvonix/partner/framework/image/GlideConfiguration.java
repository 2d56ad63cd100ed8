package com.norvonix.partner.framework.image;

import android.content.Context;

import com.bumptech.glide.l;
import com.bumptech.glide.m;

public class GlideConfiguration implements com.bumptech.glide.e.a_2 {

    @Override
    public void a(Context context, m builder) {
        // With RGB_565, a pixel takes 2 bytes instead of the 4 of ARGB_8888, and keeps no alpha
        // channel.
        builder.a(com.bumptech.glide.load.a_2.PREFER_RGB_565);
    }

    /**
     * Left empty; this overload does nothing.
     */
    @Override
    public void a(Context context, l glide) {
    }

}
