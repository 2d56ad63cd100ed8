package com.norvonix.partner.framework.image.transform.blur;

import android.graphics.Bitmap;

/**
 * A box blur in plain Java, one pass along the rows and one along the columns; the fallback where
 * RenderScript is missing or fails.
 */
public class SoftwareBlur {

    /**
     * Blurs the bitmap itself when canReuseInBitmap is true, otherwise a mutable copy of it.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass writes its result turned by 90 degrees, so the second pass blurs the columns and
        // turns the picture back.
        blurRows(pixels, turned, width, height, radius);
        blurRows(turned, pixels, height, width, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // Pixels past the edges count as copies of the edge pixel.
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int add = in[row + Math.min(x + radius + 1, width - 1)];
                int drop = in[row + Math.max(x - radius, 0)];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }
}
