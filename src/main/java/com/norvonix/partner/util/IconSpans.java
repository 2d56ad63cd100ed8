/*
 * Puts a drawable before a TextView's text by turning a four-character placeholder into an
 * ImageSpan and then appending a space and the text. Both span classes make the line exactly as
 * tall as the drawable in getSize and centre the drawable in draw. They differ only in the last
 * nudge: 2 pixels down or 2dp up.
 */
package com.norvonix.partner.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

public class IconSpans {

    public static void prependIcon(TextView tv, int resId, String text) {
        // 添加icon
        ImageSpan imageSpan = new OffsetIconSpan(tv.getContext(), resId);
        SpannableString spannableString = new SpannableString("icon");
        // The span covers all four placeholder characters, so they show as the drawable and never
        // as text; EXCLUSIVE_EXCLUSIVE keeps the appended space and text outside the span.
        spannableString.setSpan(imageSpan, 0, "icon".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
        tv.append(" " + text);
    }

    public static void prependCenteredIcon(TextView tv, int resId, String text) {
        // 添加icon
        ImageSpan imageSpan = new CenteredIconSpan(tv.getContext(), resId);
        SpannableString spannableString = new SpannableString("icon");
        spannableString.setSpan(imageSpan, 0, "icon".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
        tv.append(" " + text);
    }

    public static class OffsetIconSpan extends ImageSpan {
        Context context;

        public OffsetIconSpan(Context context, int resourceId) {
            super(context, resourceId);
            this.context = context;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable drawable = getDrawable();
            Rect rect = drawable.getBounds();
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                int fontHeight = fmPaint.bottom - fmPaint.top;
                int drHeight = rect.bottom - rect.top;
                // Splits the drawable height h around the line, with ascent -(h/2 + f/4) and
                // descent h/2 - f/4, so the line is exactly h tall. With a 40px drawable and a
                // 48px font, top = 8 and bottom = 32, giving ascent -32 and descent 8.
                int top = drHeight / 2 - fontHeight / 4;
                int bottom = drHeight / 2 + fontHeight / 4;

                fm.ascent = -bottom;
                fm.top = -bottom;
                fm.bottom = top;
                fm.descent = top;
            }
            // The width reserved for the span is the bounds' right edge, which equals the drawable
            // width when its bounds start at 0.
            return rect.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            canvas.save();
            // Centres the drawable between the line's top and bottom, then moves it 2 pixels down:
            // with top 0, bottom 60 and a 40px drawable, transY = 20 / 2 + 0 + 2 = 12. save and
            // restore keep the translation away from later drawing on the same canvas.
            int transY = (bottom - top - drawable.getBounds().bottom) / 2 + top + 2;
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }

    }

    public static class CenteredIconSpan extends ImageSpan {
        Context context;

        public CenteredIconSpan(Context context, int resourceId) {
            super(context, resourceId);
            this.context = context;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable drawable = getDrawable();
            Rect rect = drawable.getBounds();
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                int fontHeight = fmPaint.bottom - fmPaint.top;
                int drHeight = rect.bottom - rect.top;
                int top = drHeight / 2 - fontHeight / 4;
                int bottom = drHeight / 2 + fontHeight / 4;

                fm.ascent = -bottom;
                fm.top = -bottom;
                fm.bottom = top;
                fm.descent = top;
            }
            return rect.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            canvas.save();
            // Uses the same centring as OffsetIconSpan, but moves the drawable up by 2dp rounded
            // up. At density 3 that is 6px, so the earlier example gives 10 - 6 = 4.
            int transY = (bottom - top - drawable.getBounds().bottom) / 2 + top - DisplayUtils.dpToPxCeil(context, 2.0F);
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }

    }

}
