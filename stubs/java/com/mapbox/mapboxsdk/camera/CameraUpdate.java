package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Stand-in for the Mapbox Maps SDK's CameraUpdate: the camera position that a move leads to,
 * worked out from the map's current camera.
 */
public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
