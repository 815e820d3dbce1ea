/*
 * The fills are kept in a list, and the layer added to the style draws them in order on each
 * redraw and hit-tests them newest first.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mapbox annotation plugin's FillManager: its fills form a layer of the style,
 * each polygon drawn in its colour and opacity, its inner rings left open.
 */
public class FillManager {

    private static int layerCount;

    private final MapView mapView;
    private final List<FillOptions> fills = new ArrayList<>();

    public FillManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this.mapView = mapView;
        style.addLayer(new FillLayer("fill-layer-" + ++layerCount));
    }

    /**
     * Nothing is returned here, unlike the plugin, whose create returns the new Fill.
     */
    public void create(FillOptions options) {
        fills.add(options);
        mapView.invalidate();
    }

    public void deleteAll() {
        fills.clear();
        mapView.invalidate();
    }

    /** Even-odd test over all rings, so a point in a hole is outside. */
    private static boolean contains(FillOptions fill, LatLng latLng) {
        boolean inside = false;
        for (List<Point> ring : fill.geometry.coordinates()) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                Point a = ring.get(i);
                Point b = ring.get(j);
                if ((a.latitude() > latLng.getLatitude()) != (b.latitude() > latLng.getLatitude())
                        && latLng.getLongitude() < a.longitude() + (b.longitude() - a.longitude())
                        * (latLng.getLatitude() - a.latitude()) / (b.latitude() - a.latitude())) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private class FillLayer extends Layer {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FillLayer(String id) {
            super(id);
        }

        @Override
        public void draw(Canvas canvas, Projection projection) {
            for (FillOptions fill : fills) {
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                for (List<Point> ring : fill.geometry.coordinates()) {
                    for (int i = 0; i < ring.size(); i++) {
                        PointF point = projection.toScreenLocation(new LatLng(ring.get(i).latitude(), ring.get(i).longitude()));
                        if (i == 0) {
                            path.moveTo(point.x, point.y);
                        } else {
                            path.lineTo(point.x, point.y);
                        }
                    }
                    path.close();
                }
                int color = ColorUtils.rgbaToColor(fill.fillColor);
                paint.setColor(color);
                paint.setAlpha(Math.round(Color.alpha(color) * fill.fillOpacity));
                canvas.drawPath(path, paint);
            }
        }

        @Override
        public List<Feature> queryRenderedFeatures(RectF box, Projection projection) {
            // Only the box's centre point is tested here, whereas the SDK returns the features
            // that meet any part of the box.
            LatLng center = projection.fromScreenLocation(new PointF(box.centerX(), box.centerY()));
            List<Feature> features = new ArrayList<>();
            for (int i = fills.size() - 1; i >= 0; i--) {
                if (contains(fills.get(i), center)) {
                    features.add(Feature.fromGeometry(fills.get(i).geometry, new JsonObject(), String.valueOf(i)));
                }
            }
            return features;
        }
    }
}
