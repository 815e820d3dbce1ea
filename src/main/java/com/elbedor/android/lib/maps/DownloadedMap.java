/*
 * Describes a map that is already on the device: its two corner coordinates, last camera position,
 * zoom range, country, version and date. It also holds a support status that is computed once in
 * the constructor and never changes. Camera values of exactly zero are replaced by the renderer's
 * default camera properties. The status depends on the version and on how mapDate compares with
 * the newest known map date.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.maprenderergl.Defaults;

public class DownloadedMap extends Map {
	public final double coord1_lat;
	public final double coord1_long;
	public final double coord2_lat;
	public final double coord2_long;
	public final double last_lat;
	public final double last_long;
	public final double min_zoom;
	public final double max_zoom; 
	public final double last_zoom;
	public final double last_azimuth;
	public final double last_elevation;
	public final String country;
	private int version;
	private long mapDate;
	private Const.MapSupportStatus supportStatus;
	

	public DownloadedMap(final int id, final String name, final String name_localized, 
			final double coord1_lat, final double coord1_long, 
			final double coord2_lat, final double coord2_long, 
			final double last_lat, final double last_long, 
			final double min_zoom, final double max_zoom, 
			final double last_zoom, final double last_azimuth, final double last_elevation, 
			final String country, final String filePrefix,
			final int version, final long mapDate, final long newestMapDate) {
		super(id, name, name_localized, filePrefix);
		
		this.coord1_lat = coord1_lat;
		this.coord1_long = coord1_long;
		this.coord2_lat = coord2_lat;
		this.coord2_long = coord2_long;
		this.last_lat = last_lat;
		this.last_long = last_long;
		this.min_zoom = min_zoom;
		this.max_zoom = max_zoom;
		// Exactly zero counts as unset, so a stored zoom of 0 becomes the default zoom; a genuine
		// azimuth or elevation of 0 is replaced as well.
		this.last_zoom = (last_zoom == 0f ? Defaults.DEFAULT_CAM_PROPERTIES.getZoom() : last_zoom);
		this.last_azimuth = (last_azimuth == 0f ? Defaults.DEFAULT_CAM_PROPERTIES.getAzimuth() : last_azimuth);
		this.last_elevation = (last_elevation == 0f ? Defaults.DEFAULT_CAM_PROPERTIES.getElevation() : last_elevation);
		this.country = country;
		this.version = version;
		this.mapDate = mapDate;
		
		// Versions below 40 are MAP_NOT_SUPPORTED. From 40 up, a map whose mapDate is at least
		// newestMapDate is fully supported. An older one, for example mapDate 100 with
		// newestMapDate 200, gets MAP_UPDATE_AVAILABLE.
		if (version >= 40) {
			if (version >= 40) {
				if (newestMapDate <= mapDate) {
					supportStatus = Const.MapSupportStatus.MAP_FULLY_SUPPORTED;
				}
				else {
					supportStatus = Const.MapSupportStatus.MAP_UPDATE_AVAILABLE;
				}
			}
			else {
				supportStatus = Const.MapSupportStatus.MAP_PARTIALLY_SUPPORTED;
			}
		}
		else {
			supportStatus = Const.MapSupportStatus.MAP_NOT_SUPPORTED;
		}

        Logger.d("DownloadedMap constructor", "created map with id " + id + " zoom " + this.last_zoom
				+ " azimuth " + this.last_azimuth + " elevation " + this.last_elevation);
	}

	/**
	 * Built from the last viewed position, not from the midpoint of the coord corners.
	 */
	public GeoPoint getCenter() {
		return new GeoPoint(last_lat, last_long);
	}

	
	public int getVersion() {
		return version;
	}

	
	public long getMapDate() {
		return mapDate;
	}

	
	public Const.MapSupportStatus getSupportStatus() {
		return supportStatus;
	}

	
	

}
