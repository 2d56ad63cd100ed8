package com.norvonix.partner.framework.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.framework.image.target.ImageCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Pictures loaded by URL through ImageLoader2, from a small server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoader2Test {

    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] bytes = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(bytes);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper, where Glide delivers, until the reference is set. */
    private static <T> T idleUntilSet(AtomicReference<T> ref) {
        TestSupport.idleUntil(() -> ref.get() != null);
        return ref.get();
    }

    private static ImageView view(int width, int height) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }

    private static Drawable shown(ImageView view) {
        TestSupport.idleUntil(() -> view.getDrawable() != null);
        return view.getDrawable();
    }

    @Test
    public void bitmapCallbackGetsThePictureAndFailureIsReported() throws Exception {
        final AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        ImageLoader2.getInstance().loadBitmap(RuntimeEnvironment.getApplication(), base + "pic.png", new ImageCallback<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                bitmap.set(resource);
            }
        });
        assertEquals(40, idleUntilSet(bitmap).getWidth());
        assertEquals(30, bitmap.get().getHeight());

        final AtomicReference<Exception> failure = new AtomicReference<>();
        ImageLoader2.getInstance().loadBitmap(RuntimeEnvironment.getApplication(), base + "missing.png", new ImageCallback<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            }

            @Override
            public void onLoadFailed(Exception e, Drawable drawable) {
                failure.set(e);
            }
        });
        idleUntilSet(failure);
    }

    @Test
    public void avatarCropOfWidthOnlyKeepsThePictureHeight() throws Exception {
        ImageView avatar = view(60, 60);
        ImageLoader2.getInstance().loadCropped(avatar, base + "pic.png", 180, 0);
        Drawable drawable = shown(avatar);
        assertEquals(180, drawable.getIntrinsicWidth());
        assertEquals(30, drawable.getIntrinsicHeight());
    }

    @Test
    public void urlIsShownInTheViewAndClearingEmptiesTheDiskCache() throws Exception {
        // Glide keeps the first test's application and cache folder: built anew on this one's, as at a start.
        for (Object[] kept : new Object[][]{{Glide.class, null, "glide"}, {DiskLruCacheWrapper.class, null, "wrapper"},
                {RequestManagerRetriever.class, RequestManagerRetriever.get(), "applicationManager"}}) {
            Field field = ((Class<?>) kept[0]).getDeclaredField((String) kept[2]);
            field.setAccessible(true);
            field.set(kept[1], null);
        }
        ImageView view = view(40, 30);
        ImageLoader2.getInstance().load(view, base + "pic.png");
        shown(view);

        Application app = RuntimeEnvironment.getApplication();
        assertNotEquals("0.0Byte", ImageLoader2.getInstance().getCacheSize(app));
        assertTrue(ImageLoader2.getInstance().clearDiskCache(app));
        TestSupport.idleUntil(() -> "0.0Byte".equals(ImageLoader2.getInstance().getCacheSize(app)));
    }
}
