package com.google.android.gms.location;

/** Stand-in for Google Play services' location APIs (see GeofencingApi and FusedLocationProviderApi). */
public final class LocationServices {

	public static final Object API = new Object();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
