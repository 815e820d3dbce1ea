package com.elbedor.android.maprenderergl.interfaces;

/**
 * Asked before the native renderer starts; returning false stops the start.
 */
public interface PreInitializationListener {
    boolean beforeNativeInitialization();
}
