package com.elbedor.android.maprenderergl.interfaces;

/**
 * Hears the errors that the native renderer reports.
 */
public interface ErrorListener {
    /**
     * The interface fixes no handling for a fatal or a non-fatal error.
     */
    void reportError(String error, boolean isFatal);
}
