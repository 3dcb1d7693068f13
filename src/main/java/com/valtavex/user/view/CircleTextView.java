/*
 * Draws a filled circle, and optionally a ring, behind the TextView's own text. Colours and stroke
 * width are read once from XML attributes, with defaults of red fill, transparent stroke and width
 * 0.
 */
package com.valtavex.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.valtavex.user.R;

/**
 * 圆形背景的 TextView（角标）：backColor 填充色，storkColor / storkWidth 描边
 */
public class CircleTextView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int backColor;
    private int storkColor;
    private float storkWidth;

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleTextView);
        backColor = a.getColor(R.styleable.CircleTextView_backColor, Color.RED);
        storkColor = a.getColor(R.styleable.CircleTextView_storkColor, Color.TRANSPARENT);
        storkWidth = a.getDimension(R.styleable.CircleTextView_storkWidth, 0);
        a.recycle();
        // Centres the text so it sits in the middle of the circle.
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backColor);
        // The radius is reduced by half the stroke so the ring, which straddles its path, stays
        // inside the view. A 40x30 view with stroke 2 gives radius 15, path 14 and a ring from 13
        // to 15.
        canvas.drawCircle(cx, cy, radius - storkWidth / 2, paint);
        if (storkWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(storkWidth);
            paint.setColor(storkColor);
            canvas.drawCircle(cx, cy, radius - storkWidth / 2, paint);
        }
        // Called last so the text is painted over the circle.
        super.onDraw(canvas);
    }
}
