/*
 * Draws a filled four-sided band across the top right corner of a square whose side is the
 * smallest of the area's width, its height and the max side length. The text is drawn bold and
 * centred, rotated 45 degrees along the band's middle line, and shrunk to fit.
 */
package com.elbedor.android.lib.ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A ribbon across the top right corner of what it is drawn over (its bounds, or the whole canvas
 * when it has none, as in a view's overlay), with a text along it.
 */
public class DiagonalRibbonDrawable extends Drawable {

    private final Paint ribbonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private float desiredTextSize = 24;
    private float maxSideLength = Float.MAX_VALUE;

    public DiagonalRibbonDrawable(int ribbonColor, int textColor, String text) {
        this.text = text != null ? text : "";
        ribbonPaint.setColor(ribbonColor);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public DiagonalRibbonDrawable setDesiredTextSize(float desiredTextSize) {
        this.desiredTextSize = desiredTextSize;
        return this;
    }

    public DiagonalRibbonDrawable setMaxSideLength(float maxSideLength) {
        this.maxSideLength = maxSideLength;
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect area = getBounds().isEmpty() ? canvas.getClipBounds() : getBounds();
        float side = Math.min(maxSideLength, Math.min(area.width(), area.height()));
        float right = area.right;
        float top = area.top;

        Path ribbon = new Path();
        ribbon.moveTo(right - side, top);
        ribbon.lineTo(right - side / 2, top);
        ribbon.lineTo(right, top + side / 2);
        ribbon.lineTo(right, top + side);
        ribbon.close();
        canvas.drawPath(ribbon, ribbonPaint);

        // the ribbon's middle line runs from (right - 3/4 side, top) to (right, top + 3/4 side)
        float length = side * 0.75f * (float) Math.sqrt(2);
        // Reset to the desired size on each draw so one shrink does not carry into the next.
        textPaint.setTextSize(desiredTextSize);
        float width = textPaint.measureText(text);
        // Text wider than 80 percent of the middle line is scaled down by that ratio: with side
        // 100 the line is about 106, so a 120-wide text at size 24 drops to about 17.
        if (width > length * 0.8f) {
            textPaint.setTextSize(desiredTextSize * length * 0.8f / width);
        }
        // save and restore keep the translation and rotation away from later drawing on the same
        // canvas.
        canvas.save();
        // The middle line's midpoint: for right 200, top 0 and side 100 that is (162.5, 37.5),
        // halfway from (125, 0) to (200, 75).
        canvas.translate(right - side * 0.375f, top + side * 0.375f);
        canvas.rotate(45);
        // ascent is negative and descent positive, so this offset puts the glyphs' vertical middle
        // on the line.
        canvas.drawText(text, 0, -(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        ribbonPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ribbonPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
