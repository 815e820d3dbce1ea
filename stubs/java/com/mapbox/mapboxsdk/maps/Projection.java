/*
 * MapboxMap uses the static Mercator helpers to fit bounds, while MapView, MapboxMap and the fill
 * layer use the instance methods to place drawing and taps.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

import java.util.Arrays;

/**
 * Stand-in for the Mapbox Maps SDK's Projection: Web-Mercator between the map view's pixels and
 * LatLng, for the map's camera (target at the view's center, zoom z shows the world 512 * 2^z
 * density-independent pixels wide, the map turned by the camera's bearing).
 */
public class Projection {

    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_CIRCUMFERENCE_METERS = 2 * Math.PI * 6378137;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** The world's width in pixels at the zoom level. */
    double worldSize(double zoom) {
        return TILE_SIZE * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /**
     * Only the camera's bearing is applied here; the SDK's projection also takes the camera's tilt
     * into account.
     */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double dx = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * size;
        double dy = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * size;
        double bearing = Math.toRadians(camera.bearing);
        return new PointF(
                (float) (mapView.getWidth() / 2.0 + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
                (float) (mapView.getHeight() / 2.0 - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double sx = point.x - mapView.getWidth() / 2.0;
        double sy = point.y - mapView.getHeight() / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(bearing) - sy * Math.sin(bearing);
        double dy = sx * Math.sin(bearing) + sy * Math.cos(bearing);
        return fromMercator(mercatorX(camera.target.getLongitude()) + dx / size,
                mercatorY(camera.target.getLatitude()) + dy / size);
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE_METERS / worldSize(mapboxMap.getCameraPosition().zoom);
    }

    public VisibleRegion getVisibleRegion() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        return new VisibleRegion(new LatLngBounds.Builder().includes(Arrays.asList(
                fromScreenLocation(new PointF(0, 0)), fromScreenLocation(new PointF(width, 0)),
                fromScreenLocation(new PointF(0, height)), fromScreenLocation(new PointF(width, height))))
                .build());
    }
}
