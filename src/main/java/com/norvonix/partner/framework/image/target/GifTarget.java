package com.norvonix.partner.framework.image.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.g.a.c;
import com.bumptech.glide.g.b.j;

import pl.droidsonroids.gif.a_2;
import pl.droidsonroids.gif.e;

public abstract class GifTarget<T> extends j<T> {
    // 65535 表示不设置循环次数
    private int loopCount = 65535;

    private a_2 options = null;

    protected GifTarget() {
        //空构造
    }

    /**
     * 指定循环次数和选项.
     *
     * @param loopCount int
     * @param options   a_2
     */
    protected GifTarget(int loopCount, a_2 options) {
        super();
        this.loopCount = loopCount;
        this.options = options;
    }

    /**
     * GIF加载完成时的回调.
     *
     * @param resource gifDrawable
     */
    protected abstract void onLoadSuccess(e resource);

    @Override
    public void a(Drawable drawable) {

    }

    @Override
    public void a(T resource, c<? super T> glideAnimation) {
        try {
            // T must really be byte[]. Any other type throws ClassCastException here and goes to
            // onLoadFailed().
            e gifDrawable = new e((byte[]) resource);
            // 65535 is a sentinel meaning "leave the drawable's loop count unchanged", so a count
            // of exactly 65535 can never be applied.
            if (loopCount != 65535) {
                gifDrawable.a(loopCount);
            }
            if (options != null) {
                // Options are applied after the loop count and before the success callback.
                gifDrawable.a(options);
            }
            onLoadSuccess(gifDrawable);
        } catch (Exception e) {
            // This catch also covers exceptions thrown inside onLoadSuccess, so onLoadFailed() can
            // run after onLoadSuccess() for the same load.
            e.printStackTrace();
            onLoadFailed();
        }
    }

    @Override
    public void a(Exception e, Drawable drawable) {
        onLoadFailed();
    }

    /**
     * GIF加载失败时的回调.
     */
    protected abstract void onLoadFailed();
}
