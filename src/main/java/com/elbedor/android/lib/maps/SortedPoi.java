/*
 * Wraps a Poi with an optional Wikipedia entry, address and house numbers, plus a per-query
 * distance in metres where -1 means unset. Instances are built either from ready parts or from a
 * search-index map object, and PoiComparator sorts them by distance, relevance or name.
 */
package com.elbedor.android.lib.maps;

import android.util.Pair;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.maps.WikipediaEntry;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SortedPoi {

    public AddressLocation address;
    public ArrayList<Pair<String, GeoPoint>> houseNumbers;
    public Poi poi;
    public WikipediaEntry wikipediaEntry;
    /**
     * Negative means no distance: hasDistance tests for values above -1, and PoiComparator puts
     * negatives last.
     */
    private double distance = -1;
    private static final String PATTERN_DISTANCE = "#.#";
    /**
     * One shared static formatter gives at most one decimal and drops a trailing zero.
     */
    private static DecimalFormat FORMAT = new DecimalFormat(PATTERN_DISTANCE);

    public SortedPoi(Poi poi, WikipediaEntry wikipediaEntry, AddressLocation address) {
        this.poi = poi;
        this.wikipediaEntry = wikipediaEntry;
        this.address = address;
        this.houseNumbers = null;
    }

    public SortedPoi(MapObjectIndexable mapObj, int mapId) {
        // A non-null title or abstract in any of the five languages is enough for an entry to be
        // built.
        boolean hasWiki = mapObj.title_en != null || mapObj.title_de != null || mapObj.title_fr != null || mapObj.title_es != null || mapObj.title_it != null
                || mapObj.abstract_en != null || mapObj.abstract_de != null || mapObj.abstract_fr != null || mapObj.abstract_es != null || mapObj.abstract_it != null;

        this.wikipediaEntry = hasWiki ? new WikipediaEntry(mapObj) : null;
        // The Poi receives the same entry, which may be null.
        this.poi = new Poi(mapId, mapObj, wikipediaEntry);
        this.address = null;

        if (mapObj.addresses != null && !mapObj.addresses.isEmpty()) {
            // House numbers are resolved only for a non-empty address list.
            houseNumbers = PoiProvider.getInstance().getHouseNumbers(mapObj.addresses);
        } else {
            houseNumbers = null;
        }
    }

    public void unsetDistance() {
        this.distance = -1;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return this.distance;
    }

    /** The distance for the list: metres below one kilometre, else kilometres with one decimal. */
    public String getIDistance() {
        if (!hasDistance()) {
            return "";
        }
        // Below 1000 the value is rounded to whole metres: 850.4 gives "850 m". Otherwise 1234
        // gives "1.2 km", and 2000 gives "2 km".
        if (distance < 1000) {
            return Math.round(distance) + " m";
        }
        return FORMAT.format(distance / 1000) + " km";
    }

    public boolean hasDistance() {
        return this.distance > -1;
    }

    public String getIName() {
        // An attached address label takes precedence over the POI's own name.
        return address != null ? address.getLabel() : poi.getIName();
    }

    public boolean isNotShownInSearchResult() {
        return poi != null && poi.getObj_type() == 1954;
    }

    public boolean isRoad() {
        return poi != null && Const.ROAD_CATEGORY_IDS.contains(poi.getObj_type());
    }

    public Poi getPoi() {
        return poi;
    }
}
