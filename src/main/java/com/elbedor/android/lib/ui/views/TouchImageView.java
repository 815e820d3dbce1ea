package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted into the view that a pinch zooms (up to four times) and a drag then moves,
 * within the zoomed image's edges. While it can move that way, it takes a horizontal drag before
 * the pager that holds it.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to 1 through 4. For example, scale 3 pinched by 1.5 stops at 4.
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                // Clamps the translation again, since the bounds shrink when zooming out.
                moveBy(0, 0);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
        }
        // Updated on every event, touch-down included, so the first move is measured from where
        // the finger landed.
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }

    private void moveBy(float dx, float dy) {
        // Scaling is about the centre, so each side gains width × (scale − 1) / 2: at 2×, a 1000
        // px view may move 500 px.
        float maxX = getWidth() * (scale - 1) / 2;
        float maxY = getHeight() * (scale - 1) / 2;
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        float maxX = getWidth() * (scale - 1) / 2;
        // A negative direction needs the image to move right, up to maxX. At scale 1 both bounds
        // are 0, so it returns false and the pager pages.
        return direction < 0 ? getTranslationX() < maxX : getTranslationX() > -maxX;
    }
}
