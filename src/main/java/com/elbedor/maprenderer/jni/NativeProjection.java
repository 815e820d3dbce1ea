/*
 * Declares native conversions between latitude/longitude, Mercator points and tile indices, using
 * the same library, which is loaded and guarded as in NativeMap. Each method returns its results
 * by filling the array passed in.
 */
package com.elbedor.maprenderer.jni;

import android.util.Log;

public class NativeProjection {

    static {
		try {
			System.loadLibrary("ulm_maprenderer");
		} catch (Throwable x) {
			Log.e("maprenderer", "Cannot load lib: "+x.getMessage(), x);
		}
	}

	public static native void pointToTile(double mercatorX, double mercatorY, double zoomLevel, int[] tileXY);
		
	public static native void pointToLatLong(double mercatorX, double mercatorY, double[] latLongE6);

	public static native void latLongToPoint(double lat, double lon, double[] mercXY);

	public static native void tileToRect(int tx, int ty, int zoomLevel, double[] pointNWxy, double[] pointSExy);

	public static native void titleToCoord(int x, int y, double[] coords);
}
