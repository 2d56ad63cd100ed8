package com.norvonix.partner.framework.image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.l;
import com.bumptech.glide.load.b.a.c;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.resource.bitmap.d;

public class GrayscaleTransformation implements g<Bitmap> {

    private c bitmapPool;

    public GrayscaleTransformation(Context context) {
        this(l.b(context).c());
    }

    public GrayscaleTransformation(c pool) {
        this.bitmapPool = pool;
    }

    @Override
    public com.bumptech.glide.load.b.l<Bitmap> a(com.bumptech.glide.load.b.l<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.b();

        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap.Config config;
        // getConfig() can return null; ARGB_8888 is the fallback, so the bitmap always has a
        // config.
        if (source.getConfig() != null) {
            config = source.getConfig();
        } else {
            config = Bitmap.Config.ARGB_8888;
        }
        // The output has the source's size; outWidth and outHeight are not used.
        Bitmap bitmap = bitmapPool.a(width, height, config);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, config);
        }

        Canvas canvas = new Canvas(bitmap);
        ColorMatrix saturation = new ColorMatrix();
        // A saturation of 0 removes all colour, leaving only luminance.
        saturation.setSaturation(0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(saturation));
        canvas.drawBitmap(source, 0, 0, paint);

        return d.a(bitmap, bitmapPool);
    }

    @Override
    public String a() {
        // There are no parameters, so every instance returns the same string.
        return "GrayscaleTransformation()";
    }
}
