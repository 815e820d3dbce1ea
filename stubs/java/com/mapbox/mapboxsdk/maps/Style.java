package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK's Style. The stand-in has no style sheet to load: a style
 * starts empty and holds the images and layers that the app's annotations and location puck add.
 */
public class Style {

    private final Map<String, Drawable> images = new HashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    public void addImage(String name, Drawable image) {
        images.put(name, image);
    }

    public Drawable getImage(String id) {
        return images.get(id);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    List<Layer> getLayers() {
        return layers;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
