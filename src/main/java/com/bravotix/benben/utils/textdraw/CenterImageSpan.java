/*
 * Image span that draws its drawable centred on the text's vertical middle rather than on its
 * baseline.
 */
package com.bravotix.benben.utils.textdraw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Ascent is negative, so y=100, ascent=-30 and descent=8 give a middle of 89. A drawable
        // 20 tall then gives transY 79. Integer division drops fractions.
        int transY = ((y + fm.descent + y + fm.ascent) / 2) - drawable.getBounds().bottom / 2;//（y+descent+y+ascent)/2为文本的中心，再减去图片的1/2即可;
        canvas.save();
        canvas.getHeight();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
