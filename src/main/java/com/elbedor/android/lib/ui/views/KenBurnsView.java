/*
 * Each new bitmap restarts a twelve-second animation that scales the image to 1.25 and shifts it
 * right by half the added width, starting from a reset scale and offset.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that, once set, slowly zooms in and drifts to one side. */
public class KenBurnsView extends ImageView {

    private static final long DURATION_MS = 12000;
    private static final float END_SCALE = 1.25f;

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The running animation is cancelled and the scale and offset are reset, so every image
        // starts unzoomed.
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        // For example, a width of 800 gives a shift of 800 × 0.25 / 2 = 100 pixels. Before layout
        // the width is 0, so only the zoom runs.
        animate().scaleX(END_SCALE).scaleY(END_SCALE).translationX(getWidth() * (END_SCALE - 1) / 2).setDuration(DURATION_MS).start();
    }
}
