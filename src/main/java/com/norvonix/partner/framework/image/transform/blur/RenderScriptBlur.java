/*
 * Runs RenderScript's intrinsic blur over a bitmap and writes the result back into that same
 * bitmap, so the bitmap must be mutable. A fresh RenderScript context is created and destroyed on
 * every call.
 */
package com.norvonix.partner.framework.image.transform.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs the bitmap in place with RenderScript's intrinsic blur (radius 1 to 25). BlurTransformation
 * falls back to SoftwareBlur when this throws.
 */
public class RenderScriptBlur {

    public static Bitmap blur(Context context, Bitmap bitmap, int radius) throws RSRuntimeException {
        RenderScript rs = null;
        try {
            rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            // U8_4 is four 8-bit channels, matching ARGB_8888 bitmaps.
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            script.setRadius(radius);
            script.forEach(output);
            output.copyTo(bitmap);
        } finally {
            if (rs != null) {
                rs.destroy();
            }
        }
        return bitmap;
    }
}
