/*
 * Keeps its symbols in a list and draws them through its own Layer subclass on the view's canvas,
 * whereas the plugin writes them to a GeoJSON source that the native renderer draws; clicks are
 * tested against each icon's screen rectangle rather than through a rendered-feature query.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Mapbox annotation plugin's SymbolManager: its symbols form a layer of the
 * style, each drawn as its icon image at its intrinsic size (centred on the location, or above it
 * with the "bottom" anchor), by sort key. A symbol without an icon image shows nothing. A map
 * click on a symbol's icon goes to the click listeners (topmost symbol, listeners in the order
 * they were added, until one returns true) and is consumed when one does. Icons are always drawn
 * upright and never hidden by others, so the icon settings are kept without effect.
 */
public class SymbolManager {

    private static int layerCount;

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final Style style;
    private final List<Symbol> symbols = new ArrayList<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private long nextId;
    private Boolean iconAllowOverlap;
    private Boolean iconIgnorePlacement;
    private String iconRotationAlignment;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.style = style;
        style.addLayer(new SymbolLayer("symbol-layer-" + ++layerCount));
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    public Boolean getIconAllowOverlap() {
        return iconAllowOverlap;
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public Boolean getIconIgnorePlacement() {
        return iconIgnorePlacement;
    }

    public void setIconIgnorePlacement(Boolean value) {
        iconIgnorePlacement = value;
    }

    public String getIconRotationAlignment() {
        return iconRotationAlignment;
    }

    public void setIconRotationAlignment(String value) {
        iconRotationAlignment = value;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(OnSymbolClickListener listener) {
        clickListeners.remove(listener);
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(nextId++, options);
        symbols.add(symbol);
        mapView.invalidate();
        return symbol;
    }

    /**
     * Only asks for a redraw and reads nothing from the symbol, whereas the plugin writes the
     * symbol's changed properties into its source.
     */
    public void update(Symbol symbol) {
        mapView.invalidate();
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol);
        mapView.invalidate();
    }

    public void delete(List<Symbol> symbols) {
        this.symbols.removeAll(symbols);
        mapView.invalidate();
    }

    public void deleteAll() {
        symbols.clear();
        mapView.invalidate();
    }

    private boolean onMapClick(LatLng point) {
        PointF screenPoint = mapboxMap.getProjection().toScreenLocation(point);
        List<Symbol> topmostFirst = sortedSymbols();
        for (int i = topmostFirst.size() - 1; i >= 0; i--) {
            Symbol symbol = topmostFirst.get(i);
            RectF icon = iconBounds(symbol, mapboxMap.getProjection());
            if (icon != null && icon.contains(screenPoint.x, screenPoint.y)) {
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                    if (listener.onAnnotationClick(symbol)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    private List<Symbol> sortedSymbols() {
        List<Symbol> sorted = new ArrayList<>(symbols);
        sorted.sort(Comparator.comparingDouble(symbol -> symbol.symbolSortKey));
        return sorted;
    }

    private Drawable icon(Symbol symbol) {
        return symbol.getIconImage() != null ? style.getImage(symbol.getIconImage()) : null;
    }

    private RectF iconBounds(Symbol symbol, Projection projection) {
        Drawable icon = icon(symbol);
        if (icon == null) {
            return null;
        }
        PointF point = projection.toScreenLocation(symbol.getLatLng());
        float width = icon.getIntrinsicWidth();
        float height = icon.getIntrinsicHeight();
        float top = Property.ICON_ANCHOR_BOTTOM.equals(symbol.iconAnchor) ? point.y - height : point.y - height / 2;
        return new RectF(point.x - width / 2, top, point.x + width / 2, top + height);
    }

    private class SymbolLayer extends Layer {

        SymbolLayer(String id) {
            super(id);
        }

        @Override
        public void draw(Canvas canvas, Projection projection) {
            for (Symbol symbol : sortedSymbols()) {
                RectF bounds = iconBounds(symbol, projection);
                if (bounds != null) {
                    Drawable icon = icon(symbol);
                    icon.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
                    icon.draw(canvas);
                }
            }
        }

        @Override
        public List<Feature> queryRenderedFeatures(RectF box, Projection projection) {
            List<Feature> features = new ArrayList<>();
            List<Symbol> sorted = sortedSymbols();
            for (int i = sorted.size() - 1; i >= 0; i--) {
                Symbol symbol = sorted.get(i);
                RectF bounds = iconBounds(symbol, projection);
                if (bounds != null && RectF.intersects(bounds, box)) {
                    LatLng latLng = symbol.getLatLng();
                    features.add(Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()),
                            new JsonObject(), String.valueOf(symbol.id)));
                }
            }
            return features;
        }
    }
}
