package com.mapbox.mapboxsdk.location;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.engine.LocationEngine;
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback;
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest;
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.style.layers.Layer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Mapbox Maps SDK's LocationComponent. Once activated it follows the device's
 * location through its {@link LocationEngine} while it is enabled and the map view is started,
 * draws the puck (accuracy circle, dot, and in {@link RenderMode#COMPASS} an arrow toward the
 * location's bearing) as a layer of the activation's style, and in a tracking camera mode moves the
 * camera to each fix (turned to the fix's bearing in {@link CameraMode#TRACKING_COMPASS}). A
 * location is stale when no fix has come for 30 seconds.
 */
public final class LocationComponent {

    private static final long STALE_AFTER_MS = 30000;
    private static final float ACCURACY_ALPHA = 0.15f;

    private final MapboxMap mapboxMap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationEngineRequest locationEngineRequest = new LocationEngineRequest(1000);
    private final List<OnCameraTrackingChangedListener> trackingChangedListeners = new CopyOnWriteArrayList<>();
    private final List<OnLocationStaleListener> staleListeners = new CopyOnWriteArrayList<>();
    private final Runnable staleTimeout = () -> setStale(true);
    private final LocationEngineCallback<LocationEngineResult> engineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            onLocation(result.getLastLocation());
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };

    private LocationEngine locationEngine;
    private LocationComponentOptions options;
    private boolean enabled;
    private boolean stopped;
    private boolean listening;
    private boolean stale;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        options = activationOptions.options;
        activationOptions.style.addLayer(new PuckLayer(activationOptions.context.getResources()));
        if (locationEngine == null) {
            locationEngine = new LocationEngine(activationOptions.context);
            locationEngine.getLastLocation(engineCallback);
            updateListening();
        }
    }

    public boolean isLocationComponentActivated() {
        return locationEngine != null;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    /**
     * Works before activation, unlike the Mapbox SDK, which throws
     * LocationComponentNotInitializedException; here the flag is kept, and updateListening starts
     * updates once activateLocationComponent creates the engine.
     */
    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
        updateListening();
        mapboxMap.triggerRepaint();
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        if (this.cameraMode == cameraMode) {
            return;
        }
        this.cameraMode = cameraMode;
        if (cameraMode != CameraMode.NONE && lastLocation != null) {
            followLocation();
        }
        // Only onCameraTrackingChanged is ever called here, never onCameraTrackingDismissed, while
        // the Mapbox SDK calls the latter when a map gesture breaks tracking.
        for (OnCameraTrackingChangedListener listener : trackingChangedListeners) {
            listener.onCameraTrackingChanged(cameraMode);
        }
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        mapboxMap.triggerRepaint();
    }

    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    public LocationEngineRequest getLocationEngineRequest() {
        return locationEngineRequest;
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingChangedListeners.add(listener);
    }

    public void removeOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingChangedListeners.remove(listener);
    }

    public void addOnLocationStaleListener(OnLocationStaleListener listener) {
        staleListeners.add(listener);
    }

    public void onStart() {
        stopped = false;
        updateListening();
    }

    public void onStop() {
        stopped = true;
        updateListening();
    }

    private void updateListening() {
        boolean listen = locationEngine != null && enabled && !stopped;
        if (listen && !listening) {
            locationEngine.requestLocationUpdates(locationEngineRequest, engineCallback, Looper.getMainLooper());
        } else if (!listen && listening) {
            locationEngine.removeLocationUpdates(engineCallback);
        }
        listening = listen;
    }

    private void onLocation(Location location) {
        lastLocation = location;
        setStale(false);
        handler.removeCallbacks(staleTimeout);
        handler.postDelayed(staleTimeout, STALE_AFTER_MS);
        if (cameraMode != CameraMode.NONE) {
            followLocation();
        }
        mapboxMap.triggerRepaint();
    }

    private void followLocation() {
        Location location = lastLocation;
        mapboxMap.moveCamera(map -> {
            CameraPosition.Builder camera = new CameraPosition.Builder(map.getCameraPosition()).target(new LatLng(location));
            // Turns the camera to the fix's own bearing and leaves it unchanged when the fix has
            // none; the Mapbox SDK's TRACKING_COMPASS takes its bearing from the device compass
            // instead.
            if (cameraMode == CameraMode.TRACKING_COMPASS && location.hasBearing()) {
                camera.bearing(location.getBearing());
            }
            return camera.build();
        });
    }

    private void setStale(boolean stale) {
        if (this.stale != stale) {
            this.stale = stale;
            for (OnLocationStaleListener listener : staleListeners) {
                listener.onStaleStateChange(stale);
            }
        }
    }

    private class PuckLayer extends Layer {

        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PuckLayer(Resources resources) {
            super("location-puck");
            density = resources.getDisplayMetrics().density;
        }

        @Override
        public void draw(Canvas canvas, Projection projection) {
            Location location = lastLocation;
            if (!enabled || location == null) {
                return;
            }
            PointF point = projection.toScreenLocation(new LatLng(location));
            paint.setColor(options.accuracyColor);
            paint.setAlpha(Math.round(Color.alpha(options.accuracyColor) * ACCURACY_ALPHA));
            canvas.drawCircle(point.x, point.y,
                    (float) (location.getAccuracy() / projection.getMetersPerPixelAtLatitude(location.getLatitude())), paint);
            // The arrow follows the fix's bearing and is skipped when the fix has none, whereas in
            // the Mapbox SDK the COMPASS arrow follows the device compass.
            if (renderMode == RenderMode.COMPASS && location.hasBearing()) {
                canvas.save();
                canvas.rotate((float) (location.getBearing() - mapboxMap.getCameraPosition().bearing), point.x, point.y);
                Path arrow = new Path();
                arrow.moveTo(point.x, point.y - 18 * density);
                arrow.lineTo(point.x - 7 * density, point.y - 6 * density);
                arrow.lineTo(point.x + 7 * density, point.y - 6 * density);
                arrow.close();
                paint.setColor(options.bearingTintColor);
                canvas.drawPath(arrow, paint);
                canvas.restore();
            }
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, 9 * density, paint);
            paint.setColor(options.foregroundTintColor);
            canvas.drawCircle(point.x, point.y, 7 * density, paint);
        }
    }
}
