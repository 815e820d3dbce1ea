package com.mapbox.mapboxsdk.geometry;

import java.util.List;

/**
 * Stand-in for the Mapbox Maps SDK's LatLngBounds: a box between two latitudes and two
 * longitudes (no box crosses the antimeridian).
 */
public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    public boolean contains(LatLng latLng) {
        return latLng.getLatitude() >= latSouth && latLng.getLatitude() <= latNorth
                && latLng.getLongitude() >= lonWest && latLng.getLongitude() <= lonEast;
    }

    public static final class Builder {

        private double latNorth = -90;
        private double lonEast = -180;
        private double latSouth = 90;
        private double lonWest = 180;

        public Builder includes(List<LatLng> latLngs) {
            for (LatLng latLng : latLngs) {
                latNorth = Math.max(latNorth, latLng.getLatitude());
                latSouth = Math.min(latSouth, latLng.getLatitude());
                lonEast = Math.max(lonEast, latLng.getLongitude());
                lonWest = Math.min(lonWest, latLng.getLongitude());
            }
            return this;
        }

        /**
         * Builds from any number of points, and from none gives an inverted box (north -90, south
         * 90), whereas the Mapbox SDK throws InvalidLatLngBoundsException for fewer than two
         * points.
         */
        public LatLngBounds build() {
            return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
        }
    }
}
