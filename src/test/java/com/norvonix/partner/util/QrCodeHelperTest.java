package com.norvonix.partner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QrCodeHelperTest {

    @Test
    public void savedQrCodeReadsBackAsTheSharedUrl() throws Exception {
        String url = "https://api.shop.example/share?id=7&invite_name=%E5%BA%97";
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xffff0000);
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.jpg").getPath();

        assertTrue(QrCodeHelper.getInstance(RuntimeEnvironment.getApplication()).generateQrCode(url, 300, 300, logo, path));

        Bitmap saved = BitmapFactory.decodeFile(path);
        int[] pixels = new int[saved.getWidth() * saved.getHeight()];
        saved.getPixels(pixels, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(saved.getWidth(), saved.getHeight(), pixels);
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }
}
