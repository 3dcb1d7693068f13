/*
 * Replaces a text range with a rounded label. getSize and draw both measure with a copy of the
 * line's paint set to the label text size, so the reserved width and the painted box match.
 */
package com.valtavex.user.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * 圆角背景文字标签(如"自营")，标签文字按textSize(px)绘制，在所在行内垂直居中
 */
public class RoundBackgroundColorSpan extends ReplacementSpan {
    private final int bgColor;
    private final int textColor;
    private final int textSize;

    public RoundBackgroundColorSpan(int bgColor, int textColor, int textSize) {
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.textSize = textSize;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left untouched, so the line keeps the height of the surrounding text even when
        // textSize is larger.
        return Math.round(labelPaint(paint).measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint labelPaint = labelPaint(paint);
        float width = labelPaint.measureText(text, start, end);
        // ascent is negative, so this is the middle of the surrounding text's glyph band above
        // baseline y. The label box, whose height is descent minus ascent, is centred on it, and
        // the label baseline is shifted the same way.
        float centerY = y + (paint.ascent() + paint.descent()) / 2;
        float halfHeight = (labelPaint.descent() - labelPaint.ascent()) / 2;
        labelPaint.setColor(bgColor);
        canvas.drawRoundRect(new RectF(x, centerY - halfHeight, x + width, centerY + halfHeight), halfHeight / 2, halfHeight / 2, labelPaint);
        labelPaint.setColor(textColor);
        canvas.drawText(text, start, end, x, centerY - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
    }

    private Paint labelPaint(Paint paint) {
        Paint labelPaint = new Paint(paint);
        labelPaint.setTextSize(textSize);
        return labelPaint;
    }
}
