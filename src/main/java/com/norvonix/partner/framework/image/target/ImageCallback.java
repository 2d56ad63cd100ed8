/*
 * Base Glide target for callers that only want the loaded resource: the start and failure
 * callbacks do nothing, and subclasses must implement onResourceReady.
 */
package com.norvonix.partner.framework.image.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public abstract class ImageCallback<T> extends SimpleTarget<T> {

    /**
     * Empty, so a subclass only has to implement onResourceReady.
     */
    @Override
    public void onLoadStarted(Drawable drawable) {
    }

    @Override
    public abstract void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation);

    /**
     * Failures are swallowed unless a subclass overrides this method.
     */
    @Override
    public void onLoadFailed(Exception e, Drawable drawable) {
    }
}
