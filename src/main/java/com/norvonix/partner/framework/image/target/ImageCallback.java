package com.norvonix.partner.framework.image.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.g.a.c;
import com.bumptech.glide.g.b.j;

public abstract class ImageCallback<T> extends j<T> {

    /**
     * Empty, so a subclass only has to implement the resource overload.
     */
    @Override
    public void a(Drawable drawable) {
    }

    @Override
    public abstract void a(T resource, c<? super T> glideAnimation);

    /**
     * Empty, so load failures are ignored unless a subclass overrides this.
     */
    @Override
    public void a(Exception e, Drawable drawable) {
    }
}
