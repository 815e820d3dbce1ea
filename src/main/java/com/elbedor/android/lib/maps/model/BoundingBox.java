package com.elbedor.android.lib.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.poi.GeoPoint;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.Arrays;

/**
 * A latitude/longitude rectangle, as the catalogue stores a map's extent.
 */
public class BoundingBox implements Parcelable {

	private double minLat;
	private double minLng;
	private double maxLat;
	private double maxLng;

	/** The box spanned by two opposite corners, in any order. */
	public BoundingBox(GeoPoint a, GeoPoint b) {
		// Sorts each coordinate, so min is never greater than max whichever corner comes first.
		this(Math.min(a.getLatitude(), b.getLatitude()), Math.min(a.getLongitude(), b.getLongitude()),
				Math.max(a.getLatitude(), b.getLatitude()), Math.max(a.getLongitude(), b.getLongitude()));
	}

	/**
	 * Values are stored as given, with no ordering; callers must pass the minimums first.
	 */
	public BoundingBox(double minLat, double minLng, double maxLat, double maxLng) {
		this.minLat = minLat;
		this.minLng = minLng;
		this.maxLat = maxLat;
		this.maxLng = maxLng;
	}

	public BoundingBox(BoundingBox other) {
		this(other.minLat, other.minLng, other.maxLat, other.maxLng);
	}

	public BoundingBox(LatLngBounds bounds) {
		this(bounds.getLatSouth(), bounds.getLonWest(), bounds.getLatNorth(), bounds.getLonEast());
	}

	public LatLngBounds getLatLngBounds() {
		// The builder takes both corners, so the bounds span exactly this box.
		return new LatLngBounds.Builder().includes(Arrays.asList(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng))).build();
	}

	public double getMinLat() {
		return minLat;
	}

	public double getMinLng() {
		return minLng;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public double getMaxLng() {
		return maxLng;
	}

	public GeoPoint getCenter() {
		return new GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2);
	}

	public GeoPoint getNE() {
		return new GeoPoint(maxLat, maxLng);
	}

	/** Area in square metres. */
	public double area() {
		// The north-south side is measured along minLng. The east-west side is measured at the
		// centre latitude, where a degree of longitude has its mean width for the box.
		double centerLat = (minLat + maxLat) / 2;
		return new GeoPoint(minLat, minLng).distanceToMeters(new GeoPoint(maxLat, minLng))
				* new GeoPoint(centerLat, minLng).distanceToMeters(new GeoPoint(centerLat, maxLng));
	}

	/** Moves each side out by the factor times the box's size (0.5 makes it four times as big). */
	public void scale(double factor) {
		// Mutates this box. On a 2 by 2 box, factor 0.5 moves each side out by 1, giving 4 by 4. A
		// negative factor shrinks the box.
		double lat = (maxLat - minLat) * factor;
		double lng = (maxLng - minLng) * factor;
		minLat -= lat;
		maxLat += lat;
		minLng -= lng;
		maxLng += lng;
	}

	/** Area in square degrees; enough to compare boxes that lie near each other. */
	double degreeArea() {
		return (maxLat - minLat) * (maxLng - minLng);
	}

	/** Area in square degrees that this box shares with the other one; 0 when apart. */
	double overlap(BoundingBox other) {
		// (0,0,2,2) and (1,1,3,3) share 1 by 1, so the result is 1. Boxes that only touch at an
		// edge give 0.
		double lat = Math.min(maxLat, other.maxLat) - Math.max(minLat, other.minLat);
		double lng = Math.min(maxLng, other.maxLng) - Math.max(minLng, other.minLng);
		return lat > 0 && lng > 0 ? lat * lng : 0;
	}

	boolean contains(GeoPoint point) {
		// Points on the edges count as inside.
		return point.getLatitude() >= minLat && point.getLatitude() <= maxLat
				&& point.getLongitude() >= minLng && point.getLongitude() <= maxLng;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel, which reads minLat, minLng, maxLat, maxLng in
		// argument order.
		out.writeDouble(minLat);
		out.writeDouble(minLng);
		out.writeDouble(maxLat);
		out.writeDouble(maxLng);
	}

	public static final Creator<BoundingBox> CREATOR = new Creator<BoundingBox>() {
		@Override
		public BoundingBox createFromParcel(Parcel in) {
			return new BoundingBox(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
		}

		@Override
		public BoundingBox[] newArray(int size) {
			return new BoundingBox[size];
		}
	};

	@Override
	public String toString() {
		return "BoundingBox{" + minLat + "," + minLng + " - " + maxLat + "," + maxLng + "}";
	}
}
