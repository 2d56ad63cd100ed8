/*
 * Stateless singleton facade over Glide's request builder. Most load methods return early on a
 * null view or context or an empty url, then build one Glide request whose result goes into an
 * ImageView or to an ImageCallback or GifTarget. The grayscale, blur and crop variants plug in the
 * Transformation classes from the transform package. The cache methods forward to Glide, and
 * getCacheSize walks Glide's default disk cache folder and formats the total with formatSize.
 * Every caught exception is only printed, so callers get no failure signal apart from the false or
 * empty returns of clearDiskCache and getCacheSize.
 */
package com.norvonix.partner.framework.image;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.norvonix.partner.framework.image.target.GifTarget;
import com.norvonix.partner.framework.image.target.ImageCallback;
import com.norvonix.partner.framework.image.transform.BlurTransformation;
import com.norvonix.partner.framework.image.transform.CropTransformation;
import com.norvonix.partner.framework.image.transform.GrayscaleTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.math.BigDecimal;

/**
 * 图片加载
 */
public class ImageLoader2 {

    /**
     * The instance is created lazily on the first call, because SingletonHolder and its INSTANCE
     * are initialised only when getInstance touches them, and JVM class initialisation makes this
     * thread-safe without locking.
     */
    public static ImageLoader2 getInstance() {
        return ImageLoader2.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final ImageLoader2 INSTANCE = new ImageLoader2();
    }

    /**
     * Private, so getInstance is the only way to obtain the object; the class has no fields, so
     * one shared instance serves every caller.
     */
    private ImageLoader2() {
    }

    /**
     * 根据ImageView获取其Context，在其中加载图片.
     *
     * @param img ImageView
     * @param url 图片地址
     */
    public void load(ImageView img, String url) {
        // The view supplies the context, so Glide ties the request to that context's lifecycle; a
        // null or empty url is skipped silently.
        if (img != null && img.getContext() != null) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    Glide.with(img.getContext())
                            .load(url)
                            .into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据ImageView获取其Context，在其中加载图片.
     *
     * @param img   ImageView
     * @param resId 图片资源ID
     */
    public void load(ImageView img, int resId) {
        if (img != null && img.getContext() != null) {
            // Ids of 0 or below are skipped, since 0 is never a valid Android resource id.
            if (resId > 0) {
                try {
                    // Glide's load(Integer) overload reads the number as an Android resource id.
                    Glide.with(img.getContext())
                            .load(Integer.valueOf(resId))
                            .into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 在指定Context中加载图片为Bitmap.
     *
     * @param context  Context
     * @param url      图片地址
     * @param callback 回调
     */
    public void loadBitmap(Context context, String url, ImageCallback<Bitmap> callback) {
        if (context != null) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    // asBitmap makes Glide deliver a decoded Bitmap, matching the type that
                    // ImageCallback.onResourceReady expects; unless the callback overrides
                    // onLoadFailed, a failed load produces no visible call.
                    Glide.with(context)
                            .load(url)
                            .asBitmap()
                            .into(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 在指定Context中加载图片为Bitmap.
     *
     * @param context  Context
     * @param resId    图片资源ID
     * @param callback 回调
     */
    public void loadBitmap(Context context, int resId, ImageCallback<Bitmap> callback) {
        // Unlike the url overload, the id is not range-checked, so 0 or a negative id still starts
        // a request.
        if (context != null) {
            try {
                Glide.with(context)
                        .load(Integer.valueOf(resId))
                        .asBitmap()
                        .into(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据ImageView获取其Context，在其中加载图片.
     *
     * @param img         ImageView
     * @param url         图片地址
     * @param placeholder 图片加载前本地图片
     * @param error       图片加载失败本地图片
     */
    public void loadWithPlaceholder(ImageView img, String url, int placeholder, int error) {
        // The url is not checked here, so an empty url still goes to Glide; the placeholder shows
        // while loading and the error drawable shows when the load fails.
        if (img != null && img.getContext() != null) {
            try {
                Glide.with(img.getContext())
                        .load(url)
                        .placeholder(placeholder)
                        .error(error)
                        .into(img);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载图片并转为黑白色.
     *
     * @param img ImageView
     * @param url 图片地址
     */
    public void loadGrayscale(ImageView img, String url) {
        if (img != null && img.getContext() != null) {
            if (!TextUtils.isEmpty(url)) {
                // bitmapTransform applies the given transformation to the decoded bitmap, and
                // GrayscaleTransformation redraws it through a zero-saturation colour matrix.
                try {
                    Glide
                            .with(img.getContext())
                            .load(url)
                            .bitmapTransform(new Transformation[]{new GrayscaleTransformation(img.getContext())})
                            .into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 加载图片并模糊处理.
     *
     * @param img ImageView
     * @param url 图片地址
     */
    public void loadBlur(ImageView img, String url) {
        if (img != null && img.getContext() != null) {
            if (!TextUtils.isEmpty(url)) {
                // BlurTransformation is built with its defaults here, radius 25 and sampling 1, so
                // the blur runs on the full-size image.
                try {
                    Glide
                            .with(img.getContext())
                            .load(url)
                            .bitmapTransform(new Transformation[]{new BlurTransformation(img.getContext())})
                            .into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes width and height straight to CropTransformation; nothing happens for a null view or
     * an empty url.
     */
    public void loadCropped(ImageView img, String url, int width, int height) {
        if (img != null && img.getContext() != null) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    Glide
                            .with(img.getContext())
                            .load(url)
                            .bitmapTransform(new Transformation[]{new CropTransformation(img.getContext(), width, height)})
                            .into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 加载图片并剪切处理.
     *
     * @param img   ImageView
     * @param resId 图片资源ID
     */
    public void loadCropped(ImageView img, int resId, int width, int height) {
        // Same request as the url version, but the resource id is not range-checked.
        if (img != null && img.getContext() != null) {
            try {
                Glide
                        .with(img.getContext())
                        .load(Integer.valueOf(resId))
                        .bitmapTransform(new Transformation[]{new CropTransformation(img.getContext(), width, height)})
                        .into(img);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 预加载.
     *
     * @param application Application 对象
     * @param url         图片地址
     */
    public void preload(Application application, String url) {
        // Using the application context keeps the request off any activity lifecycle.
        // SIZE_ORIGINAL makes Glide load the image at its own dimensions into its caches without a
        // target view, and the url is not checked.
        try {
            Glide
                    .with(application)
                    .load(url)
                    .preload(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载GIF图.
     *
     * @param context  Context
     * @param url      GIF图URL
     * @param callback 回调
     */
    public void loadGif(Context context, String url, GifTarget callback) {
        if (context != null) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    // asGif().toBytes() makes Glide deliver the raw GIF bytes, which GifTarget
                    // casts to byte[] and decodes into a GifDrawable itself.
                    Glide
                            .with(context)
                            .load(url)
                            .asGif()
                            .toBytes()
                            .into(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 清理内存
     */
    public void clearMemory(Context context) {
        try {
            Glide
                    .with(context)
                    .onLowMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the TRIM_MEMORY_BACKGROUND level to Glide, which decides how much of its memory
     * caches to trim for that level.
     */
    public void trimMemory(Context context) {
        try {
            Glide
                    .with(context)
                    .onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理磁盘缓存:主线程执行时会自己新启一个线程，不会阻塞UI线程
     */
    public boolean clearDiskCache(final Application application) {
        // The result only reflects exceptions thrown on the calling thread. On the main thread it
        // is true once the worker thread starts, even if clearing later fails there.
        boolean result = true;
        try {
            //判断是否主线程
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Glide's clearDiskCache must not run on the main thread, so a plain thread does
                // the work; that thread is neither kept nor joined.
                new Thread(new Runnable() {
                    public void run() {
                        Glide
                                .get(application)
                                .clearDiskCache();
                    }
                }).start();
            }
            //非主线程直接执行
            else {
                Glide
                        .get(application)
                        .clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 获取缓存大小.
     *
     * @param context Context
     * @return String
     */
    public String getCacheSize(Context context) {
        String result = "";
        try {
            // image_manager_disk_cache is Glide's default internal disk cache folder; a null
            // context throws here, and the method then returns the empty string.
            File file = new File(context.getCacheDir() + "/image_manager_disk_cache");
            long size = getDirectorySize(file);
            result = formatSize(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 遍历计算文件大小.
     *
     * @param file File
     * @return long
     * @throws Exception Exception
     */
    private long getDirectorySize(File file) throws Exception {
        long size = 0;
        try {
            // listFiles returns null when the path is missing or is not a directory, so the loop
            // throws, the catch below swallows it and the size summed so far, 0, is returned.
            File files[] = file.listFiles();
            for (File child : files) {
                if (child.isDirectory()) {
                    // Recursion sums nested folders. A failure inside one subfolder is caught by
                    // that call, so only the remaining files of that folder are left out of the
                    // total.
                    size += getDirectorySize(child);
                } else {
                    size += child.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 格式化大小(Byte/KB/MB/GB/TB)，例如1024GB会显示为1TB。
     *
     * @param size double
     * @return String
     */
    private String formatSize(double size) {
        // Divides by 1024 step by step and stops at the first unit whose value is below 1024. For
        // example, 1536 bytes gives kb 1.5 and returns 1.50KB, while 3221225472 bytes gives gb 3.0
        // and returns 3.00GB.
        BigDecimal bd;
        double kb = size / 1024;
        if (kb < 1.0) {
            // Below 1024 the raw value is printed as a double, so 500 bytes gives 500.0Byte.
            return size + "Byte";
        }
        double mb = kb / 1024;
        if (mb < 1.0) {
            // Going through Double.toString keeps the short decimal text of the double, so
            // rounding to two places with half-up works on that text rather than on the exact
            // binary fraction.
            bd = new BigDecimal(Double.toString(kb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "KB";
        }
        double gb = mb / 1024;
        if (gb < 1.0) {
            bd = new BigDecimal(Double.toString(mb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "MB";
        }
        double tb = gb / 1024;
        if (tb < 1.0) {
            bd = new BigDecimal(Double.toString(gb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "GB";
        }
        bd = new BigDecimal(tb);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.toPlainString() + "TB";
    }
}
