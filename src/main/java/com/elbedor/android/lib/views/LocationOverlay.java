/*
 * A circle overlay that logs both forms of tap, by geographic point and by item index, at verbose
 * level and then hands each to the parent class, so the results are the parent's.
 */
package com.elbedor.android.lib.views;

import android.graphics.Paint;

import com.elbedor.android.lib.Logger;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayCircleOverlay;

public class LocationOverlay extends ArrayCircleOverlay {

	public LocationOverlay(Paint defaultPaintFill, Paint defaultPaintOutline) {
		super(defaultPaintFill, defaultPaintOutline);
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Logger.v("LocationOverlay.onTap");
		return super.onTap(geoPoint, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		Logger.v("LocationOverlay.onTap");
		return super.onTap(index);
	}
	
	
}
