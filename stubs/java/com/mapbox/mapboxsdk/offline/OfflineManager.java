package com.mapbox.mapboxsdk.offline;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OfflineManager of the app's Mapbox Maps SDK build, with its supplementary
 * offline databases (a style database, and tile databases each limited to a box). The stand-in
 * keeps the registered databases; the map view shows the boxes of the tile databases as land.
 * The second argument (the database's kind in that build) is not used by the stand-in.
 */
public class OfflineManager {

    private static OfflineManager instance;

    private final List<String> paths = new ArrayList<>();
    private final List<LatLngBounds> bounds = new ArrayList<>();

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void addSupplementaryOfflineDatabase(String path, int kind) {
        addSupplementaryOfflineDatabase(path, kind, null);
    }

    public void addSupplementaryOfflineDatabase(String path, int kind, LatLngBounds bounds) {
        paths.add(path);
        this.bounds.add(bounds);
    }

    public void removeSupplementaryOfflineDatabases(String path) {
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (paths.get(i).equals(path)) {
                paths.remove(i);
                bounds.remove(i);
            }
        }
    }

    /** The boxes of the registered tile databases. */
    public List<LatLngBounds> getTileDatabaseBounds() {
        List<LatLngBounds> tileBounds = new ArrayList<>();
        for (LatLngBounds box : bounds) {
            if (box != null) {
                tileBounds.add(box);
            }
        }
        return tileBounds;
    }
}
