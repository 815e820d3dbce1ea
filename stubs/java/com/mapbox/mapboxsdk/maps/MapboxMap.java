/*
 * MapView forwards taps, long presses and drags here, and Projection reads the camera kept here;
 * every camera change goes through setCamera, which clamps the target and zoom and repaints the
 * view.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Mapbox Maps SDK's MapboxMap: the camera of a {@link MapView}, its style, the
 * map's listeners and the location component. A camera animation or ease takes the camera to its
 * end position when its duration has passed on the main looper; a camera change before that
 * cancels it. Click listeners run in the order they were added until one returns true.
 */
public final class MapboxMap {

    private static final double MAX_ZOOM = 22;
    private static final int DEFAULT_ANIMATION_DURATION = 300;

    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private double minZoom;
    private LatLngBounds targetBounds;
    private Style style;
    private Runnable transition;
    private CancelableCallback transitionCallback;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        projection = new Projection(mapView, this);
    }

    /**
     * The URI is ignored and an empty style arrives on the next pass of the main looper, whereas
     * the SDK loads the style sheet that the URI names.
     */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        handler.post(() -> {
            style = new Style();
            mapView.invalidate();
            callback.onStyleLoaded(style);
        });
    }

    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(map -> cameraPosition);
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        setCamera(cameraPosition);
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        setCamera(cameraPosition);
    }

    /** The camera that shows the whole box with the given padding in pixels, facing north. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int padding) {
        double west = Projection.mercatorX(bounds.getLonWest());
        double east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth());
        double south = Projection.mercatorY(bounds.getLatSouth());
        double scale = Math.min((mapView.getWidth() - 2 * padding) / (east - west),
                (mapView.getHeight() - 2 * padding) / (south - north));
        return new CameraPosition.Builder()
                .target(Projection.fromMercator((west + east) / 2, (north + south) / 2))
                .zoom(Math.log(scale / projection.worldSize(0)) / Math.log(2))
                .build();
    }

    public void moveCamera(CameraUpdate update) {
        cancelTransition();
        setCamera(update.getCameraPosition(this));
        notifyCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_DURATION, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelTransition();
        CameraPosition end = update.getCameraPosition(this);
        transitionCallback = callback;
        // The camera stays where it is until the delay ends and then jumps to the end position,
        // unlike the SDK, which moves it through the positions in between.
        transition = () -> {
            transition = null;
            transitionCallback = null;
            setCamera(end);
            if (callback != null) {
                callback.onFinish();
            }
            notifyCameraIdle();
        };
        handler.postDelayed(transition, durationMs);
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    public void easeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, durationMs, callback);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        return queryRenderedFeatures(coordinates, null, layerIds);
    }

    /** The features of the style's layers (all when none are named) drawn in the box, topmost first. */
    public List<Feature> queryRenderedFeatures(RectF coordinates, Expression filter, String... layerIds) {
        List<Feature> features = new ArrayList<>();
        if (style == null) {
            return features;
        }
        List<String> ids = Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (ids.isEmpty() || ids.contains(layer.getId())) {
                for (Feature feature : layer.queryRenderedFeatures(coordinates, projection)) {
                    if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature))) {
                        features.add(feature);
                    }
                }
            }
        }
        return features;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.remove(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.remove(listener);
    }

    public void triggerRepaint() {
        mapView.invalidate();
    }

    void onClick(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    void onLongClick(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : mapLongClickListeners) {
            if (listener.onMapLongClick(latLng)) {
                return;
            }
        }
    }

    /** A pan by the given pixels ends camera transitions and the location component's tracking. */
    void panBy(float dx, float dy) {
        cancelTransition();
        locationComponent.setCameraMode(CameraMode.NONE);
        LatLng target = projection.fromScreenLocation(new PointF(mapView.getWidth() / 2f + dx, mapView.getHeight() / 2f + dy));
        setCamera(new CameraPosition.Builder(cameraPosition).target(target).build());
    }

    void notifyCameraIdle() {
        for (OnCameraIdleListener listener : cameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    private void cancelTransition() {
        CancelableCallback callback = transitionCallback;
        if (transition != null) {
            handler.removeCallbacks(transition);
            transition = null;
            transitionCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void setCamera(CameraPosition position) {
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        if (targetBounds != null) {
            target = new LatLng(
                    Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
        }
        cameraPosition = new CameraPosition.Builder(position).target(target)
                .zoom(Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom))).build();
        mapView.invalidate();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
