/*
 * Glide transformation that scales a bitmap to cover a fixed target size, centres it and cuts the
 * overflow equally from both edges. The constructor takes Glide's bitmap pool. transform gets an
 * output bitmap from that pool or allocates one, draws the scaled source onto it, and returns it
 * wrapped so the pool can take it back. Only the constructor's sizes count; the outWidth and
 * outHeight Glide passes play no part.
 */
package com.norvonix.partner.framework.image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Scales the picture to cover width x height and cuts the overflow evenly from both sides. A side
 * given as 0 keeps the source's own size (the avatars pass 180, 0).
 */
public class CropTransformation implements Transformation<Bitmap> {

    private BitmapPool bitmapPool;

    private int width;
    private int height;

    public CropTransformation(Context context, int width, int height) {
        this.bitmapPool = Glide.get(context).getBitmapPool();
        this.width = width;
        this.height = height;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();

        // Example: a 360x240 source with width 180 and height 0 gives a 180x240 target. Scale is
        // max(0.5, 1) = 1, so the drawn picture is 360x240 with left = -90, and 90 pixels are cut
        // from each side.
        int targetWidth = width == 0 ? source.getWidth() : width;
        int targetHeight = height == 0 ? source.getHeight() : height;

        // getConfig can return null when the bitmap's format has no public Config, so ARGB_8888 is
        // used instead.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = bitmapPool.get(targetWidth, targetHeight, config);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, config);
        }

        float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (targetWidth - scaledWidth) / 2;
        float top = (targetHeight - scaledHeight) / 2;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        // The BitmapResource wrapper lets Glide put the bitmap back into the same pool once it is
        // released.
        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key, so it holds both sizes; two crops of different
        // sizes never share a cached result.
        return "CropTransformation(width=" + width + ", height=" + height + ")";
    }
}
