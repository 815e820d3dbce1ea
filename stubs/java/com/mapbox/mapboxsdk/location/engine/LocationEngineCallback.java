package com.mapbox.mapboxsdk.location.engine;

/**
 * Stand-in for the location engine's callback of the Mapbox Maps SDK.
 */
public interface LocationEngineCallback<T> {

    void onSuccess(T result);

    void onFailure(Exception exception);
}
