/*
 * Glide target for GIF bytes. onResourceReady turns the delivered byte[] into a GifDrawable,
 * applies the optional loop count and animation listener, then calls the subclass's onLoadSuccess.
 * Any failure, from Glide or while building the drawable, ends in the subclass's onLoadFailed, so
 * a subclass implements just these two callbacks.
 */
package com.norvonix.partner.framework.image.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

public abstract class GifTarget<T> extends SimpleTarget<T> {
    // 65535 表示不设置循环次数
    private int loopCount = 65535;

    private AnimationListener animationListener = null;

    /**
     * Keeps the 65535 sentinel and no listener, so GifDrawable's loop count is left untouched.
     */
    protected GifTarget() {
        //空构造
    }

    /**
     * 指定循环次数和选项.
     *
     * @param loopCount int
     * @param animationListener AnimationListener
     */
    protected GifTarget(int loopCount, AnimationListener animationListener) {
        super();
        this.loopCount = loopCount;
        this.animationListener = animationListener;
    }

    /**
     * GIF加载完成时的回调.
     *
     * @param resource gifDrawable
     */
    protected abstract void onLoadSuccess(GifDrawable resource);

    @Override
    public void onLoadStarted(Drawable drawable) {

    }

    @Override
    public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
        try {
            // The cast needs a request that delivers bytes, as loadGif's asGif().toBytes() does.
            // Any other type throws ClassCastException, which the catch turns into onLoadFailed.
            GifDrawable gifDrawable = new GifDrawable((byte[]) resource);
            if (loopCount != 65535) {
                gifDrawable.setLoopCount(loopCount);
            }
            if (animationListener != null) {
                // The listener is added after the loop count and before the success callback.
                gifDrawable.addAnimationListener(animationListener);
            }
            // onLoadSuccess runs inside the try, so an exception thrown by the subclass there also
            // triggers onLoadFailed.
            onLoadSuccess(gifDrawable);
        } catch (Exception e) {
            e.printStackTrace();
            onLoadFailed();
        }
    }

    @Override
    public void onLoadFailed(Exception e, Drawable drawable) {
        // Glide's exception and error drawable are dropped; subclasses only learn that loading
        // failed.
        onLoadFailed();
    }

    /**
     * GIF加载失败时的回调.
     */
    protected abstract void onLoadFailed();
}
