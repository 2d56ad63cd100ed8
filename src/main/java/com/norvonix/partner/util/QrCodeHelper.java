/*
 * Encodes text into a QR code with ZXing, paints its modules black on white into a bitmap,
 * optionally draws a logo scaled into the centre, and writes the result to a file path as JPEG at
 * quality 100. The class holds no state. getInstance creates the single instance on first call and
 * never uses its context argument.
 */
package com.norvonix.partner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws a QR code of a text, with an optional logo in its middle, and saves it as a JPEG file.
 */
public class QrCodeHelper {

    private static QrCodeHelper instance;

    private QrCodeHelper() {
    }

    public static synchronized QrCodeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new QrCodeHelper();
        }
        return instance;
    }

    /**
     * Returns whether the file was written. The logo, if any, covers the middle fifth; the high
     * error correction level keeps the code readable under it.
     */
    public boolean generateQrCode(String content, int width, int height, Bitmap logo, String filePath) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level H lets a QR reader recover about 30% of damaged codewords.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A margin of 1 keeps a one-module quiet zone, narrower than the default, so the code
            // fills more of the image.
            hints.put(EncodeHintType.MARGIN, 1);
            // encode scales the matrix to width x height, so each (x, y) maps to exactly one
            // output pixel.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // A bitmap built from a pixel array is immutable; the mutable copy lets the Canvas
            // below draw the logo onto it.
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                    .copy(Bitmap.Config.ARGB_8888, true);
            if (logo != null) {
                // Example: a 500x500 code gets a 100x100 logo at left 200, top 200.
                int logoWidth = width / 5;
                int logoHeight = height / 5;
                int left = (width - logoWidth) / 2;
                int top = (height - logoHeight) / 2;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
            }
            FileOutputStream out = new FileOutputStream(filePath);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // The result is compress's own result; it is false when the bitmap could not be
            // encoded.
            return written;
        } catch (WriterException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
