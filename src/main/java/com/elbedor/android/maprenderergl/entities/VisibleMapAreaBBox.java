/*
 * Holds two latitude/longitude points plus a center point as six plain doubles, with value
 * equality and Android Parcel support so an instance can be passed between components. The Parcel
 * constructor and writeToParcel share one fixed field order (p1, p2, then center, latitude before
 * longitude), and CREATOR connects that constructor to the Parcelable framework.
 */
package com.elbedor.android.maprenderergl.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class VisibleMapAreaBBox implements Parcelable {

    private double p1Lat;

    private double p1Lng;

    private double p2Lat;

    private double p2Lng;

    private double centerLat;

    private double centerLng;

    /**
     * Leaves all six coordinates at 0.0; callers are expected to fill them through the setters.
     */
    public VisibleMapAreaBBox() {
    }

    public VisibleMapAreaBBox(double p1Lat, double p1Lng, double p2Lat, double p2Lng, double centerLat, double centerLng) {
        this.p1Lat = p1Lat;
        this.p1Lng = p1Lng;
        this.p2Lat = p2Lat;
        this.p2Lng = p2Lng;

        this.centerLat = centerLat;
        this.centerLng = centerLng;
    }
    /**
     * Reads the six doubles in exactly the order writeToParcel writes them; a Parcel carries no
     * field names, so reordering either side would silently swap coordinates.
     */
    public VisibleMapAreaBBox(Parcel parcel) {
        p1Lat = parcel.readDouble();
        p1Lng = parcel.readDouble();
        p2Lat = parcel.readDouble();
        p2Lng = parcel.readDouble();
        centerLat = parcel.readDouble();
        centerLng = parcel.readDouble();
    }

    public double getP1Lat() {
        return p1Lat;
    }

    public void setP1Lat(double p1Lat) {
        this.p1Lat = p1Lat;
    }

    public double getP1Lng() {
        return p1Lng;
    }

    public void setP1Lng(double p1Lng) {
        this.p1Lng = p1Lng;
    }

    public double getP2Lat() {
        return p2Lat;
    }

    public void setP2Lat(double p2Lat) {
        this.p2Lat = p2Lat;
    }

    public double getP2Lng() {
        return p2Lng;
    }

    public void setP2Lng(double p2Lng) {
        this.p2Lng = p2Lng;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(double centerLat) {
        this.centerLat = centerLat;
    }

    public double getCenterLng() {
        return centerLng;
    }

    public void setCenterLng(double centerLng) {
        this.centerLng = centerLng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VisibleMapAreaBBox that = (VisibleMapAreaBBox) o;

        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
        // which keeps equals consistent with the bit-based hashCode.
        if (Double.compare(that.p1Lat, p1Lat) != 0) return false;
        if (Double.compare(that.p1Lng, p1Lng) != 0) return false;
        if (Double.compare(that.p2Lat, p2Lat) != 0) return false;
        if (Double.compare(that.p2Lng, p2Lng) != 0) return false;
        if (Double.compare(that.centerLat, centerLat) != 0) return false;
        return Double.compare(that.centerLng, centerLng) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each double's 64-bit pattern is folded to 32 bits by XORing its halves, then mixed with
        // the multiplier 31 in the same field order as equals; for example, 1.0 has bits
        // 0x3FF0000000000000 and folds to 0x3FF00000.
        temp = Double.doubleToLongBits(p1Lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(p1Lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(p2Lat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(p2Lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(centerLat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(centerLng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "VisibleMapAreaBBox{" +
                "p1Lat=" + p1Lat +
                ", p1Lng=" + p1Lng +
                ", p2Lat=" + p2Lat +
                ", p2Lng=" + p2Lng +
                ", centerLat=" + centerLat +
                ", centerLng=" + centerLng +
                '}';
    }


    @Override
    public int describeContents() {
        // Returns 0 because only primitive doubles are written and no file descriptors are
        // involved.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor's reads.
        dest.writeDouble(p1Lat);
        dest.writeDouble(p1Lng);
        dest.writeDouble(p2Lat);
        dest.writeDouble(p2Lng);
        dest.writeDouble(centerLat);
        dest.writeDouble(centerLng);
    }

    /**
     * The Parcelable framework uses this field to rebuild instances; newArray returns an array
     * whose slots are all null.
     */
    public static final Parcelable.Creator<VisibleMapAreaBBox> CREATOR
            = new Parcelable.Creator<VisibleMapAreaBBox>() {
        public VisibleMapAreaBBox createFromParcel(Parcel in) {
            return new VisibleMapAreaBBox(in);
        }

        public VisibleMapAreaBBox[] newArray(int size) {
            return new VisibleMapAreaBBox[size];
        }
    };
}
