/*
 * Glide transformation that shrinks the source bitmap by the sampling factor into a pooled
 * ARGB_8888 bitmap and blurs it. It uses RenderScript on API 18 and later, falls back to
 * SoftwareBlur when RenderScript throws or on older devices, and returns the result wrapped for
 * Glide's bitmap pool. Each public constructor fills the arguments it omits from the defaults and
 * Glide's shared pool before calling the private one.
 */
package com.norvonix.partner.framework.image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.RSRuntimeException;

import com.norvonix.partner.framework.image.transform.blur.RenderScriptBlur;
import com.norvonix.partner.framework.image.transform.blur.SoftwareBlur;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class BlurTransformation implements Transformation<Bitmap> {

    /**
     * Defaults for constructors that omit them; sampling 1 means the blur runs at full size.
     */
    private static int DEFAULT_RADIUS = 25;
    private static int DEFAULT_SAMPLING = 1;

    private Context context;
    private BitmapPool bitmapPool;

    private int radius;
    private int sampling;

    public BlurTransformation(Context context) {
        this(context, Glide.get(context).getBitmapPool(), DEFAULT_RADIUS, DEFAULT_SAMPLING);
    }

    public BlurTransformation(Context context, BitmapPool pool) {
        this(context, pool, DEFAULT_RADIUS, DEFAULT_SAMPLING);
    }

    public BlurTransformation(Context context, BitmapPool pool, int radius) {
        this(context, pool, radius, DEFAULT_SAMPLING);
    }

    public BlurTransformation(Context context, int radius) {
        this(context, Glide.get(context).getBitmapPool(), radius, DEFAULT_SAMPLING);
    }

    public BlurTransformation(Context context, int radius, int sampling) {
        this(context, Glide.get(context).getBitmapPool(), radius, sampling);
    }

    private BlurTransformation(Context context, BitmapPool pool, int radius, int sampling) {
        // Only the application context is kept, so the transformation holds no reference to the
        // caller's context; it is used only for RenderScript.
        this.context = context.getApplicationContext();
        this.bitmapPool = pool;
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();

        int width = source.getWidth();
        int height = source.getHeight();
        // Integer division, so 400 by 300 with sampling 4 gives 100 by 75; sampling must be at
        // least 1, since 0 throws ArithmeticException here.
        int scaledWidth = width / sampling;
        int scaledHeight = height / sampling;

        Bitmap bitmap = bitmapPool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling makes the full-size source drawn at 0,0 fill exactly
        // the smaller bitmap, and the filter flag smooths the downscale.
        canvas.scale(1 / (float) sampling, 1 / (float) sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                bitmap = RenderScriptBlur.blur(context, bitmap, radius);
            } catch (RSRuntimeException e) {
                bitmap = SoftwareBlur.blur(bitmap, radius, true);
            }
        } else {
            bitmap = SoftwareBlur.blur(bitmap, radius, true);
        }

        // outWidth and outHeight are ignored, so with sampling above 1 the returned bitmap is
        // smaller than the source.
        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    @Override
    public String getId() {
        // Glide uses this id as part of its cache keys, so it must include every parameter that
        // changes the output.
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
