package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.Projection;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Mapbox Maps SDK's style layer. With no renderer, a layer of the stand-in draws
 * itself on the map view's canvas, in the order the layers were added to the style, and gives
 * the features it shows inside a box of the view.
 */
public abstract class Layer {

    private final String id;

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract void draw(Canvas canvas, Projection projection);

    /** The layer's features drawn in the box (view pixels); none for a layer without features. */
    public List<Feature> queryRenderedFeatures(RectF box, Projection projection) {
        return Collections.emptyList();
    }
}
