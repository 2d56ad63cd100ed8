package com.norvonix.partner.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures as PNG files into the app's folder on external storage.
 */
public class ImageStorage {

    public static final String SAVE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "partner" + File.separator;

    /**
     * With notify, the saved picture is announced to the gallery and the user is told the outcome.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String dir, String fileName, boolean notify) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (notify) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                ToastManager.getInstance().showMessage(context, "保存成功");
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (notify) {
                ToastManager.getInstance().showMessage(context, "保存失败");
            }
        }
    }

}
