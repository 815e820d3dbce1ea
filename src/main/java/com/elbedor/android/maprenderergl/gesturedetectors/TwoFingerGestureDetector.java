/*
 * Tracks two-finger touch input and reports it to a listener. An ACTION_DOWN clears the running
 * totals, copies the event as the previous event and reports a gesture begin. Each later move runs
 * updateStateByEvent, which compares the first two pointers of the current and previous events to
 * accumulate rotation, scale and a focus point. It then hands the detector to the listener, whose
 * return value decides whether the previous event is replaced. Lifting any pointer or a cancel
 * reports the end, and a quick lift after exactly two pointers peaked also reports a two-finger
 * tap.
 */
package com.elbedor.android.maprenderergl.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TwoFingerGestureDetector extends BaseGestureDetector {

    /**
     * A lift counts as a two-finger tap only if it comes less than this many milliseconds after
     * the gesture began and the pointer count peaked at exactly two.
     */
    private static final int TWO_FINGER_TAP_MAX_DURATION_MILLIS = 250;
    private long gestureStartTime;
    /**
     * Highest pointer count seen since the gesture began; it is reset to 1 on each begin and
     * raised by pointer-down events and by every state update.
     */
    private int maxNumPointers;

    private static final float CAM_ELEVATION_XMOVE_PER_YMOVE_THRESHOLD = 0.35f;
    private static final double CAM_ELEVATION_ANGLE_PER_MILLI_THRESHOLD = 0.0015;
    private static final double CAM_ELEVATION_SCALE_PER_MILLI_THRESHOLD = 0.0015;

    private static final double CAM_ELEVATION_NUM_UPDATES_BEFORE_DECISION = 1.0;
    /**
     * Counts updates in which both the current and previous events had at least two pointers; it
     * is reset to 0 on each begin.
     */
    private int numUpdates;

    public interface OnTwoFingerGestureListener {

        public abstract boolean onTwoFingerGestureBegin(TwoFingerGestureDetector detector);

        public abstract boolean onTwoFingerGesture(TwoFingerGestureDetector detector);

        public abstract boolean onCamElevationGestureBegin(TwoFingerGestureDetector detector);

        public abstract void onTwoFingerGestureEnd(TwoFingerGestureDetector detector);

        public abstract boolean onTwoFingerTap(MotionEvent ev);
    }

    private final OnTwoFingerGestureListener mListener;

    private double mDiffRadians = 0.0;
    /**
     * Running sum of per-update angle changes, cleared on ACTION_DOWN; mTotalScaleFactor below is
     * the running product of span ratios, reset to 1 there.
     */
    private double mTotalRadians = 0.0f;
    private float mTotalScaleFactor = 1.0f;
    private float mDiffScaleFactor = 1.0f;

    private float mCurrFingerDiffX;
    private float mCurrFingerDiffY;
    private float mPrevFingerDiffX;
    private float mPrevFingerDiffY;
    /**
     * Cached span lengths; -1 marks them stale, so getCurrentSpan and getPreviousSpan recompute
     * them at most once per update.
     */
    private float mCurrLen;
    private float mPrevLen;

    /**
     * Focus at ACTION_DOWN, which stays null until the first ACTION_DOWN, so the initial-focus
     * getters need one first.
     */
    private PointF mInitialFocus;

    private PointF mPrevFocusInternal;
    private PointF mCurrFocusInternal;

    private boolean mIsCamElevationGesture = false;
    public boolean isCamElevationGesture() {
        return mIsCamElevationGesture;
    }

    private boolean mSloppyGesture;
    private final float mEdgeSlop;
    private float mRightSlopEdge;
    private float mBottomSlopEdge;

    /** focus accumulated from the per-event focus deltas */
    private PointF mFocusExternal = new PointF();
    private PointF mFocusDeltaExternal = new PointF();
    /**
     * Shared zero delta used when the pointer count changes; it is only read, because writing to
     * it would affect every detector.
     */
    private static final PointF FOCUS_DELTA_ZERO = new PointF();


    public TwoFingerGestureDetector(Context context, OnTwoFingerGestureListener listener) {
        super(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        // The edge slop from ViewConfiguration is already scaled for the display density.
        mEdgeSlop = config.getScaledEdgeSlop();

        mListener = listener;
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                resetState();	// Cancel any existing gesture.
                mIsCamElevationGesture = false;
                mTotalRadians = 0;
                mTotalScaleFactor = 1;

                // A copy is kept because the framework reuses the MotionEvent it dispatches; the
                // copy is recycled when it is replaced.
                mPrevEvent = MotionEvent.obtain(event);
                mTimeDelta = 0;

                mFocusExternal = determineFocalPoint(event);
                // A separate PointF keeps the initial focus fixed while mFocusExternal is later
                // changed in place.
                mInitialFocus = new PointF();
                mInitialFocus.x = mFocusExternal.x;
                mInitialFocus.y = mFocusExternal.y;

                updateStateByEvent(event);

                if (!mSloppyGesture) {
                    // The listener's return value decides whether the gesture is treated as in
                    // progress.
                    mGestureInProgress = mListener.onTwoFingerGestureBegin(this);

                    gestureStartTime = System.currentTimeMillis();
                    numUpdates = 0;
                    maxNumPointers = 1;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!mSloppyGesture) {
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // While a gesture is held back as sloppy, each move re-checks the edges and begins
                // the gesture once both pointers are outside the border band.
                if (mSloppyGesture) {
                    // Check if we have not a sloppy gesture now and if so transit to non sloppy gesture
                    mSloppyGesture = isSloppyGesture(event);
                    if (!mSloppyGesture) {
                        mGestureInProgress = mListener.onTwoFingerGestureBegin(this);

                        gestureStartTime = System.currentTimeMillis();
                        numUpdates = 0;
                        maxNumPointers = 1;
                    }
                }
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > maxNumPointers) {
                    maxNumPointers = event.getPointerCount();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Example: first finger down at t=0, a second joins, one lifts at t=180 with a
                // peak of two pointers, which is a tap; a third finger or a lift at t=250 is not.
                if (System.currentTimeMillis() - gestureStartTime < TWO_FINGER_TAP_MAX_DURATION_MILLIS
                        && maxNumPointers == 2) {
                    mListener.onTwoFingerTap(event);
                }
                if (!mSloppyGesture) {
                    mListener.onTwoFingerGestureEnd(this);
                }

                // Any pointer lift ends the whole gesture, so a finger that stays down does not
                // continue it.
                resetState();
                break;
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);

                // Returning false keeps the old previous event, so the next update measures focus,
                // angle and span against it again.
                boolean updatePrevious = mListener.onTwoFingerGesture(this);

                if (updatePrevious) {
                    mPrevEvent.recycle();
                    mPrevEvent = MotionEvent.obtain(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!mSloppyGesture) {
                    mListener.onTwoFingerGestureEnd(this);
                }

                resetState();
                break;

        }
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);

        final MotionEvent prev = mPrevEvent;
        if (curr.getPointerCount() > maxNumPointers) {
            maxNumPointers = curr.getPointerCount();
        }

        // Marks both spans stale; the finger vectors used to recompute them are only updated in
        // the two-pointer branch below.
        mCurrLen = -1;
        mPrevLen = -1;

        // Previous
        if(curr.getPointerCount() > 1 && prev.getPointerCount() > 1 && !mIsCamElevationGesture){
            // Angle and scale use only pointers 0 and 1, and they stop accumulating while
            // mIsCamElevationGesture is set.
            numUpdates++;
            final float px0 = prev.getX(0);
            final float py0 = prev.getY(0);
            final float px1 = prev.getX(1);
            final float py1 = prev.getY(1);

            final float pvx = px1 - px0;
            final float pvy = py1 - py0;
            mPrevFingerDiffX = pvx;
            mPrevFingerDiffY = pvy;

            // Current
            final float cx0 = curr.getX(0);
            final float cy0 = curr.getY(0);
            final float cx1 = curr.getX(1);
            final float cy1 = curr.getY(1);

            final float cvx = cx1 - cx0;
            final float cvy = cy1 - cy0;
            mCurrFingerDiffX = cvx;
            mCurrFingerDiffY = cvy;

            // atan2 gives each vector's angle in (-π, π]; because the result is previous minus
            // current, turning clockwise on screen (where y grows downward) is negative, e.g.
            // (100,0) to (0,100) gives 0 - π/2 = -π/2.
            mDiffRadians = Math.atan2(mPrevFingerDiffY, mPrevFingerDiffX)
                    - Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX);

            // Example: spans of 100 then 120 give 1.2; a later step from 120 to 150 gives 1.25,
            // and the total becomes 1.5.
            mDiffScaleFactor = getCurrentSpan() / getPreviousSpan();
            mTotalScaleFactor *= mDiffScaleFactor;
            mTotalRadians += mDiffRadians;
        }

        mCurrFocusInternal = determineFocalPoint(curr);
        mPrevFocusInternal = determineFocalPoint(prev);

        // A change in pointer count makes the focus jump, so no delta is applied then.
        final boolean mSkipNextMoveEvent = prev.getPointerCount() != curr.getPointerCount();
        mFocusDeltaExternal = mSkipNextMoveEvent ? FOCUS_DELTA_ZERO : new PointF(
                mCurrFocusInternal.x - mPrevFocusInternal.x,
                mCurrFocusInternal.y - mPrevFocusInternal.y);
        // Summing deltas keeps the reported focus continuous when fingers are added or lifted,
        // unlike the raw focal point.
        mFocusExternal.x += mFocusDeltaExternal.x;
        mFocusExternal.y += mFocusDeltaExternal.y;

        //Determine CamElevation gesture
        long timeElapsed = System.currentTimeMillis() - gestureStartTime;
        if(Math.abs(mTotalRadians)/timeElapsed < CAM_ELEVATION_ANGLE_PER_MILLI_THRESHOLD &&
                Math.abs(1 - mTotalScaleFactor)/timeElapsed < CAM_ELEVATION_SCALE_PER_MILLI_THRESHOLD &&
                Math.abs((mFocusExternal.x - mInitialFocus.x)/(mFocusExternal.y - mInitialFocus.y)) < CAM_ELEVATION_XMOVE_PER_YMOVE_THRESHOLD &&
                numUpdates == CAM_ELEVATION_NUM_UPDATES_BEFORE_DECISION &&
                !mIsCamElevationGesture) {
        }

    }

    /**
     * Return the current distance between the two pointers forming the gesture in progress.
     *
     * @return Distance between pointers in pixels.
     */
    public float getCurrentSpan() {
        if (mCurrLen == -1) {
            final float cvx = mCurrFingerDiffX;
            final float cvy = mCurrFingerDiffY;
            // Euclidean length of the finger vector, so (30, 40) gives 50; if the last update
            // lacked two pointers in either event, the vector comes from the last update that had
            // them.
            mCurrLen = FloatMath.sqrt(cvx * cvx + cvy * cvy);
        }
        return mCurrLen;
    }

    /**
     * Return the previous distance between the two pointers forming the gesture in progress.
     *
     * @return Previous distance between pointers in pixels.
     */
    public float getPreviousSpan() {
        if (mPrevLen == -1) {
            final float pvx = mPrevFingerDiffX;
            final float pvy = mPrevFingerDiffY;
            mPrevLen = FloatMath.sqrt(pvx * pvx + pvy * pvy);
        }
        return mPrevLen;
    }

    /** Returns raw X coordinate for the given pointer */
    protected static float getRawX(MotionEvent event, int pointerIndex) {
        // Compute correction only once
        float offset = event.getX() - event.getRawX();
        // Adds the primary pointer's getX() minus getRawX() to this pointer's X; an index at or
        // beyond the pointer count yields 0.
        return pointerIndex < event.getPointerCount() ? event.getX(pointerIndex) + offset : 0f;
    }

    /** Returns raw Y coordinate for the given pointer */
    protected static float getRawY(MotionEvent event, int pointerIndex) {
        // Compute correction only once
        float offset = event.getY() - event.getRawY();
        return pointerIndex < event.getPointerCount() ? event.getY(pointerIndex) + offset : 0f;
    }

    protected boolean isSloppyGesture(MotionEvent event) {
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Example: a 1080-pixel-wide display with a 24-pixel slop puts the right edge at 1056, so
        // x = 1060 lies in the border band.
        mRightSlopEdge = metrics.widthPixels - mEdgeSlop;
        mBottomSlopEdge = metrics.heightPixels - mEdgeSlop;

        final float edgeSlop = mEdgeSlop;
        final float rightSlop = mRightSlopEdge;
        final float bottomSlop = mBottomSlopEdge;

        final float x0 = event.getRawX();
        final float y0 = event.getRawY();
        // With only one pointer, index 1 reads as (0, 0), which counts as sloppy whenever the slop
        // is positive.
        final float x1 = getRawX(event, 1);
        final float y1 = getRawY(event, 1);

        boolean p0sloppy = x0 < edgeSlop || y0 < edgeSlop || x0 > rightSlop || y0 > bottomSlop;
        boolean p1sloppy = x1 < edgeSlop || y1 < edgeSlop || x1 > rightSlop || y1 > bottomSlop;

        // The gesture is sloppy if either pointer lies in the band; all three branches return
        // true.
        if (p0sloppy && p1sloppy) {
            return true;
        } else if (p0sloppy) {
            return true;
        } else if (p1sloppy) {
            return true;
        }
        return false;
    }

    /** Focus point at the beginning of gesture */
    public float getInitialFocusX() {
        return mInitialFocus.x;
    }

    /** Focus point at the beginning of gesture */
    public float getInitialFocusY() {
        return mInitialFocus.y;
    }

    /** Returns finger focus even during not scale gesture */
    public float getFocusX() {
        return mFocusExternal.x;
    }

    /** Returns finger focus even during not scale gesture */
    public float getFocusY() {
        return mFocusExternal.y;
    }

    public float getDistanceFromInitialFocus() {
        // Straight-line distance between the initial and accumulated focus; offsets of 3 and 4
        // give 5.
        float dx = mInitialFocus.x - mFocusExternal.x;
        float dy = mInitialFocus.y - mFocusExternal.y;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    protected void resetState() {
        super.resetState();
        // Clearing the sloppy flag here means each ACTION_DOWN starts in the non-sloppy state.
        mSloppyGesture = false;
    }

    /**
     * Return the count of pointers of this gesture.
     * @see MotionEvent#getPointerCount()
     *
     * @return The number of pointers in this gesture.
     */
    public int getPointerCount() {
        // Reads the base detector's mCurrEvent.
        return mCurrEvent.getPointerCount();
    }

    public float getRotationDegrees() {
        // Returns the accumulated angle as computed from atan2, which is in radians, cast to
        // float.
        return (float) mTotalRadians;
    }

    public float getScaleFactor() {
        // Product of per-update span ratios since ACTION_DOWN; 1 means no net change in finger
        // distance.
        return mTotalScaleFactor;
    }

}
