/*
 * A map view that reports back to its owning fragment: a size change makes the fragment redraw its
 * pins overlay, a single-touch map move stops center-location mode, and each zoom step goes to an
 * optional listener. getCenterMap turns the current map center into the Map of the tile under it
 * through MapHelper.
 */
package com.elbedor.android.lib.views;

import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.activities.ElbedorMapFragment;
import com.elbedor.android.util.renderer.Map;
import com.elbedor.android.util.renderer.MapHelper;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewMode;

public class ElbedorMapView extends MapView {

    /**
     * Set by every constructor and used without a null check in onSizeChanged and
     * elbedorOnSingleTouchMapMoved.
     */
    ElbedorMapFragment mapActivity;
    /**
     * Optional; zoom checks it for null before notifying.
     */
    OnZoomListener onZoomListener;

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after super, so the base view has already taken the new width and height when the
        // pins are redrawn.
        mapActivity.drawPinsOverlay();

    }

    public ElbedorMapView(ElbedorMapFragment context) {
        super(context);
        this.mapActivity = context;
    }

    public ElbedorMapView(ElbedorMapFragment context, AttributeSet attrs) {
        super(context, attrs);
        this.mapActivity = context;
    }

    public ElbedorMapView(ElbedorMapFragment context, MapViewMode mapViewMode) {
        super(context, mapViewMode);
        this.mapActivity = context;

    }

    public void setOnZoomListener(OnZoomListener onZoomListener) {
        this.onZoomListener = onZoomListener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void elbedorOnSingleTouchMapMoved() {
        super.elbedorOnSingleTouchMapMoved();
        // The base handling of the move runs first, then the fragment leaves center-location mode.
        mapActivity.stopCenterLocationMode();
    }

    public Map getCenterMap(){

        GeoPoint mapCenter = getMapCenter();
        Logger.v("ElbedorMapView.getCenterMap","mapCenter:"+mapCenter);
        // Null when the view has no center yet; the callers in PinsOverlay treat a null map as a
        // reason to stop.
        if (mapCenter == null){
            return null;
        }
        Map map;
        map = MapHelper.getMapOfTile(mapCenter.getLatitude(), mapCenter.getLongitude());
        Logger.d("ElbedorMapView.getCenterMap","map:"+map+", lat:"+mapCenter.getLatitude()+", long:"+mapCenter.getLongitude());
        return map;

    }


    @Override
    protected boolean zoom( byte zoomLevelDiff,  float zoomStart ) {
        // The listener gets the same diff and start value whether or not the base zoom succeeded,
        // and the base result is returned unchanged.
        boolean ret = super.zoom( zoomLevelDiff, zoomStart );
        if (onZoomListener != null){
            onZoomListener.onChangedZoomLevel( zoomLevelDiff, zoomStart );

        }
        return ret;

    }

    /**
     * Receives every zoom step that passes through zoom, with the level difference and start value
     * given to it.
     */
    public static interface OnZoomListener{
        public void onChangedZoomLevel(byte zoomLevelDiff, float zoomStart);
    }
}
