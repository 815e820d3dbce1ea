package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Polygon;

/**
 * Stand-in for the Mapbox annotation plugin's FillOptions: a polygon (its inner rings are holes),
 * its colour as an "rgba(…)" string and its opacity.
 */
public class FillOptions {

    Polygon geometry;
    String fillColor = "rgba(0, 0, 0, 1)";
    float fillOpacity = 1;

    public FillOptions withGeometry(Polygon geometry) {
        this.geometry = geometry;
        return this;
    }

    public FillOptions withFillColor(String fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public FillOptions withFillOpacity(Float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }
}
