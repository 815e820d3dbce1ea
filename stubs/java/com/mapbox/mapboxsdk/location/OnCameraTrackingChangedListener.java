package com.mapbox.mapboxsdk.location;

/**
 * Stand-in for the Mapbox Maps SDK's listener to the location component's camera mode.
 */
public interface OnCameraTrackingChangedListener {

    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
