/*
 * Holds a latitude and longitude with an optional distance, azimuth, elevation and zoom level, and
 * travels between components as a Parcelable. A distance or zoom level of 0 means unset, and
 * azimuth and elevation count as valid only when elevation is positive. distanceTo gives a raw
 * distance in degrees, while distanceToMeters gives metres through GeographyHelper.
 */
package com.elbedor.android.lib.poi;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class GeoPoint implements Parcelable {

    private double latitude;
    private double longitude;

    /**
     * 0 means no distance, as tested by hasDistance.
     */
    private float distance = 0;
    private float azimuth = 0;
    private float elevation = 0;

    /**
     * 0 means no zoom level, as tested by hasZoomLevel.
     */
    private byte zoomLevel = 0;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(double latitude, double longitude, float distance) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }

    public GeoPoint(double latitude, double longitude, float distance, float azimuth, float elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.azimuth = azimuth;
        this.elevation = elevation;
    }

    public GeoPoint(double latitude, double longitude, byte zoomLevel) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoomLevel = zoomLevel;
    }

    public GeoPoint(double latitude, double longitude, byte zoomLevel, float azimuth, float elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.zoomLevel = zoomLevel;
    }

    public GeoPoint(double latitude, double longitude, byte zoomLevel, float distance, float azimuth, float elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.azimuth = azimuth;
        this.elevation = elevation;

        // This constructor keeps either the zoom level or the distance: a non-zero zoom leaves the
        // distance at 0.
        if(zoomLevel != 0) {
            this.zoomLevel = zoomLevel;
        }
        else {
            this.distance = distance;
        }
    }

    public GeoPoint(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public GeoPoint(LatLng latLng) {
        latitude = latLng.getLatitude();
        longitude = latLng.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public float getDistance() {
        return distance;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public byte getZoomLevel() {
        return zoomLevel;
    }

    public boolean hasZoomLevel() {
        return zoomLevel != 0;
    }

    public boolean hasDistance() {
        return distance != 0;
    }

    public boolean hasValidAzimuthAndElevation() {
        // Only elevation is tested: any azimuth passes, while an elevation of 0 or below counts as
        // invalid.
        return elevation > 0;
    }

    public double distanceTo(Location location) {
        return distanceTo(new GeoPoint(location));
    }

    public double distanceTo(GeoPoint other) {
        // Plain Euclidean distance in degrees, with longitude not scaled by latitude: from (0, 0)
        // to (3, 4) it gives 5.
        return Math.sqrt((longitude - other.longitude)*(longitude - other.longitude) + (latitude - other.latitude)*(latitude - other.latitude));
    }

    public double distanceToMeters(Location location) {
        return distanceToMeters(new GeoPoint(location));
    }

    public double distanceToMeters(GeoPoint other) {
        // The helper takes longitude before latitude for each point.
        return GeographyHelper.sphericalDistance(longitude, latitude, other.longitude, other.latitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(distance);
        dest.writeFloat(azimuth);
        dest.writeFloat(elevation);
        dest.writeByte(zoomLevel);
    }

    public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so latitude, longitude and distance are read
            // in write order. The remaining fields are set directly, so both distance and zoom
            // level survive a round trip.
            GeoPoint point = new GeoPoint(in.readDouble(), in.readDouble(), in.readFloat());
            point.azimuth = in.readFloat();
            point.elevation = in.readFloat();
            point.zoomLevel = in.readByte();
            return point;
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
