/*
 * Holds the download size of a map and of its Wikipedia data in bytes, and formats either one or
 * their sum for display through StringHelper.
 */
package com.elbedor.android.lib.model;

import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.maps.AvailableMap;

public class GuideSize {

    private long mapSizeByte;
    private long wikiSizeByte;

    public GuideSize(double mapSizeMB, double wikiSizeMB) {
        // Megabytes are decimal: 1.5 becomes 1,500,000 bytes, and the cast truncates any
        // fractional byte.
        this.mapSizeByte = (long) (mapSizeMB * 1000 * 1000);
        this.wikiSizeByte = (long) (wikiSizeMB * 1000 * 1000);

    }

    public GuideSize(long mapSize, long wikiSize) {
        this.mapSizeByte = mapSize;
        this.wikiSizeByte = wikiSize;
    }

    public GuideSize(AvailableMap map) {
        this.mapSizeByte = map.getMapSize();
        // The wiki part uses the localized wiki size of the map.
        this.wikiSizeByte = map.getWikiSizeLocalized();
    }

    public long getMapSizeByte() {
        return mapSizeByte;
    }

    public long getWikiSizeByte() {
        return wikiSizeByte;
    }

    public long getTotalSizeByte() {
        return mapSizeByte + wikiSizeByte;
    }

    public String getMapSizeMB() {
        return StringHelper.formatFileSize(mapSizeByte);
    }

    public String getWikiSizeMB() {
        return StringHelper.formatFileSize(wikiSizeByte);
    }

    public String getTotalSizeMB() {
        return StringHelper.formatFileSize(mapSizeByte + wikiSizeByte);
    }
}
