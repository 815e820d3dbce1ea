package com.elbedor.android.maprenderergl.interfaces;

/**
 * Interface definition for renderer events, like initialization
 */
public interface RendererListener {

    /**
     * Called when renderer is initialized
     */
    void rendererInitialized();

    /**
     * Called before native initialization routine.
     */
    boolean beforeNativeInitialization();
}
