/*
 * Holds one circular geofence around a recorded location, with its radius, creation time and
 * validity span, and can travel in an Android Parcel. The remaining validity is worked out from
 * the wall clock on each call rather than stored, so the same object reports less time left the
 * later it is asked.
 */
package com.elbedor.android.lib.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.poi.GeoPoint;

/**
 * Describes a geofence that is computed based on the user's current location to detect when they leave an area.
 */
public class BackgroundTrackingGeofence implements Parcelable {

    /**
     * The center of this geofence.
     */
    private GeoPoint center;

    /**
     * The radius in meters
     */
    private float radius;

    /**
     * The time in milliseconds since epoch when this geofence has been created
     */
    private long time;

    /**
     * How long this geofence is valid in milliseconds.
     */
    private long expirationDuration;

    /**
     * time is compared with System.currentTimeMillis() in getRemaingExpirationDuration, so it must
     * be epoch milliseconds; expirationDuration is in milliseconds too.
     */
    public BackgroundTrackingGeofence(GeoPoint center, float radius, long time, long expirationDuration) {
        this.center = center;
        this.radius = radius;
        this.time = time;
        this.expirationDuration = expirationDuration;
    }

    private BackgroundTrackingGeofence(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other misaligns every later value.
        center = in.readParcelable(getClass().getClassLoader());
        radius = in.readFloat();
        time = in.readLong();
        expirationDuration = in.readLong();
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public long getRemaingExpirationDuration() {
        // Computes creation time plus duration minus now, in milliseconds. Example: time=1000,
        // expirationDuration=5000, now=3000 gives 3000; once now passes time+expirationDuration
        // the result turns negative.
        return expirationDuration - System.currentTimeMillis() + time;
    }

    public void setExpirationDuration(long expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackgroundTrackingGeofence that = (BackgroundTrackingGeofence) o;

        // Float.compare treats NaN as equal to NaN and tells -0.0f apart from 0.0f, unlike ==.
        if (Float.compare(that.radius, radius) != 0) return false;
        if (time != that.time) return false;
        if (expirationDuration != that.expirationDuration) return false;
        return center != null ? center.equals(that.center) : that.center == null;

    }

    @Override
    public int hashCode() {
        int result = center != null ? center.hashCode() : 0;
        // Both 0.0f and -0.0f count as equal to +0.0f under != and hash to 0; objects that equals
        // keeps apart may share a hash, which the contract allows.
        result = 31 * result + (radius != +0.0f ? Float.floatToIntBits(radius) : 0);
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (int) (expirationDuration ^ (expirationDuration >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "BackgroundTrackingGeofence{" +
                "center=" + center +
                ", radius=" + radius +
                ", time=" + time +
                ", expirationDuration=" + expirationDuration +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The center is nested through its own Parcelable form and is read back with this class's
        // class loader in the private constructor.
        dest.writeParcelable(center, flags);
        dest.writeFloat(radius);
        dest.writeLong(time);
        dest.writeLong(expirationDuration);
    }

    public static final Creator<BackgroundTrackingGeofence> CREATOR = new Creator<BackgroundTrackingGeofence>() {
        @Override
        public BackgroundTrackingGeofence createFromParcel(Parcel in) {
            return new BackgroundTrackingGeofence(in);
        }

        @Override
        public BackgroundTrackingGeofence[] newArray(int size) {
            return new BackgroundTrackingGeofence[size];
        }
    };
}
