/*
 * A mutable bean describing one pin for the renderer: its type, ids, label, name, caption,
 * position, and grouping and selection flags, filled through setters. Of these, only the grouped
 * flag changes behaviour here, through isClickable; toString prints every field.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * A pin that the renderer draws over the map: a user pin, a POI pin or a saved place of a
 * category, with its position, caption and state.
 */
public class Overlay {

    /**
     * The saved-place types carry a category number in their names, and the numbers jump from 10
     * to 14.
     */
    public enum Type {
        USERPIN, POIPIN,
        POISAVE_CAT_01, POISAVE_CAT_02, POISAVE_CAT_03, POISAVE_CAT_04, POISAVE_CAT_05,
        POISAVE_CAT_06, POISAVE_CAT_07, POISAVE_CAT_08, POISAVE_CAT_09, POISAVE_CAT_10,
        POISAVE_CAT_14
    }

    /**
     * Unset fields keep Java defaults: null type, name and caption, and zero ids and coordinates,
     * so a fresh overlay sits at 0,0.
     */
    private Type type;
    private long id;
    private int mapID;
    private long addressID;
    private int label;
    private String name;
    private String caption;
    private double lat;
    private double lng;
    private boolean grouped;
    private boolean selected;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMapID() {
        return mapID;
    }

    public void setMapID(int mapID) {
        this.mapID = mapID;
    }

    public void setAddressID(long addressID) {
        this.addressID = addressID;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** A group of pins is not clickable; it falls apart when zooming in. */
    public boolean isClickable() {
        // Decided by grouped alone; a selected pin stays clickable.
        return !grouped;
    }

    @Override
    public String toString() {
        // Includes the fields that have setters but no getters, such as addressID, caption,
        // grouped and selected, so a log line shows them too.
        return "Overlay [type=" + type + ", id=" + id + ", mapID=" + mapID + ", addressID=" + addressID + ", label=" + label
                + ", name=" + name + ", caption=" + caption + ", lat=" + lat + ", lng=" + lng + ", grouped=" + grouped
                + ", selected=" + selected + "]";
    }
}
