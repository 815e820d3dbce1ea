/*
 * A map view subclass with no behavior of its own: each of its three constructors hands its
 * arguments to the matching map view constructor, so it can be used from layouts or from code.
 */
package com.elbedor.android.lib.activities;

import android.util.AttributeSet;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewMode;

public class GeneralElbedorMapView extends MapView {

    
    public GeneralElbedorMapView(MapActivity context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GeneralElbedorMapView(MapActivity context, MapViewMode mapViewMode) {
        super(context, mapViewMode);
    }
    
    public GeneralElbedorMapView( MapActivity context) {
        super(context);
    }

}
