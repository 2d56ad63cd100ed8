/*
 * Stand-in for the Umeng share SDK's image: a bitmap, a drawable resource or a picture URL,
 * turned into a Uri when a share hands it to Android.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class UMImage {

    private Context context;
    private Bitmap bitmap;
    private int resId;
    private String url;

    public UMImage(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    public UMImage(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    public UMImage(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * A bitmap is stored in the media store, so the receiving app can read it; a resource is
     * addressed by an android.resource Uri; a URL is parsed as it is.
     */
    public Uri toUri() {
        if (bitmap != null) {
            String stored = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", null);
            return stored == null ? null : Uri.parse(stored);
        } else if (resId != 0) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
        } else if (url != null) {
            return Uri.parse(url);
        }
        return null;
    }
}
