/*
 * Lazily loads the geofence definitions from the geo_fences.json asset into a static map keyed by
 * map id, and serves single entries or all of them from it. Each JSON object must have MapId,
 * Latitude, Longitude, Radius, CountryCode and Identifier, and the Identifier value becomes the
 * name. The map is built on first use and kept for the life of the process, unless loading fails,
 * in which case it is reset so the next call loads again.
 */
package com.elbedor.android.lib.geofence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.poi.GeoPoint;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a geofence that has been selected for background region monitoring
 */
public class ElbedorGeofence {

    /**
     * caches the geoFences load from geo_fences.json
     */
    private static Map<Integer, ElbedorGeofence> geofences;

    /**
     * geoFences have a 1:1 correspondence to maps
     */
    private int mapId;

    /**
     * the center of this geofence
     */
    private GeoPoint center;

    /**
     * the radius in meters
     */
    private float radius;

    /**
     * a fixed country code
     */
    private String countryCode;

    /**
     * a simple name of this Geofence.
     */
    private String Name;


    /**
     * Returns null both when the asset could not be loaded and when no entry has this map id.
     */
    public static ElbedorGeofence getGeofence(int mapId) {
        Map<Integer, ElbedorGeofence> geofenceMap = getGeofenceMap();
        return geofenceMap != null ? geofenceMap.get(mapId) : null;
    }

    public static Collection<ElbedorGeofence> getGeoFences() {
        Map<Integer, ElbedorGeofence> geofenceMap = getGeofenceMap();
        // On success this is the values view of the cached map itself, not a snapshot; on load
        // failure it is an empty immutable list.
        return geofenceMap != null ? geofenceMap.values() : Collections.emptyList();
    }

    private static Map<Integer, ElbedorGeofence> getGeofenceMap() {
        // A null cache means either not yet loaded or the previous attempt failed, so both cases
        // retry the full load.
        if (geofences == null) {
            geofences = new HashMap<>();
            CityMaps2GoApplication application = CityMaps2GoApplication.get();
            try {
                JsonArray arr = new JsonParser()
                        .parse(FileHelper.getAssetsFileAsString(application, new File("geo_fences.json")))
                        .getAsJsonArray();
                // Any missing key makes obj.get return null and the chained getter throw, which
                // lands in the catch and discards every entry, not just the bad one.
                for (JsonElement elem : arr) {
                    JsonObject obj = elem.getAsJsonObject();
                    ElbedorGeofence geofence = new ElbedorGeofence(
                            obj.get("MapId").getAsInt(),
                            new GeoPoint(
                                    obj.get("Latitude").getAsDouble(),
                                    obj.get("Longitude").getAsDouble()
                            ),
                            obj.get("Radius").getAsFloat(),
                            obj.get("CountryCode").getAsString(),
                            obj.get("Identifier").getAsString()
                    );
                    // A repeated MapId replaces the earlier entry, so the last one in the file
                    // wins.
                    geofences.put(geofence.getMapId(), geofence);
                }
            } catch (Exception e) {
                Logger.e("ElbedorGeofence.getGeofenceMap", "could not load geo fences");
                e.printStackTrace();
                // Resetting to null drops the partly filled map, so callers never see a
                // half-loaded set and a later call tries again.
                geofences = null;
            }
        }
        return geofences;
    }

    private ElbedorGeofence(int mapId, GeoPoint center, float radius, String countryCode, String name) {
        this.mapId = mapId;
        this.center = center;
        this.radius = radius;
        this.countryCode = countryCode;
        Name = name;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        return "ElbedorGeofence{" +
                "mapId=" + mapId +
                ", center=" + center +
                ", radius=" + radius +
                ", countryCode='" + countryCode + '\'' +
                ", Name='" + Name + '\'' +
                '}';
    }
}
