package com.elbedor.android.maprenderergl.entities;

/**
 * A camera over the map: the position it looks at, its zoom, its rotation (azimuth) and its tilt
 * (elevation).
 */
public class CamProperties {

    /**
     * All fields are final, so a changed camera is a new instance.
     */
    private final double lat;
    private final double lon;
    private final float zoom;
    private final float azimuth;
    private final float elevation;

    /**
     * No range is checked; lat, lon, zoom, azimuth and elevation come back from the getters as
     * given.
     */
    public CamProperties(double lat, double lon, float zoom, float azimuth, float elevation) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.azimuth = azimuth;
        this.elevation = elevation;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getZoom() {
        return zoom;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getElevation() {
        return elevation;
    }
}
