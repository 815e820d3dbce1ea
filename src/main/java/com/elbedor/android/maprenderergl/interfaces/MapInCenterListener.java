package com.elbedor.android.maprenderergl.interfaces;

/**
 * Interface definition for a callback invoked when the map in center changes.
 */
public interface MapInCenterListener {
    /**
     * Both values are ints, so a fractional center position cannot be passed.
     */
    void onMapInCenterChanged(int centerX, int centerY);
}
