/*
 * Declares the entry points of the native renderer library, which is loaded when the class
 * initializes. A load failure is only logged, so the native calls then fail when they are invoked.
 * renderer_init takes paths, screen values and a tile cache radius. renderer_map_google draws the
 * area between two corners into a Bitmap, with the tile layout given by a TileParameter.
 */
package com.elbedor.maprenderer.jni;

import android.graphics.Bitmap;
import android.util.Log;

public class NativeMap {
	// used for enum of supported languages in renderer
	enum ULMLANGUAGES {NOLANG, EN, DE, FR, IT, ES};
	static {
		try {
			System.loadLibrary("ulm_maprenderer");
		} catch (Throwable x) {
			Log.e("maprenderer", "Cannot load lib: "+x.getMessage(), x);
		}
	}

	public static native void renderer_init(String ulmMapsPath, String assetPath, String userLanguagePath, String layoutPath, int screenWidthPixel, String dbPath, int screenResolution, int mapRenderMode, double tileCacheRadiusInKm);

	public static native void renderer_setUserLanguage(String userLanguage);

	public static native void renderer_map_google(Bitmap g, float coord1_lon_degrees_e6, float coord1_lat_degrees_e6, float coord2_lon_degrees_e6, float coord2_lat_degrees_e6, TileParameter tileParameter);



	public static native void renderer_useDatabases(String mapsdb,String assetsdb);

	public static native void freeMemory();

	/**
	 * @param mapSymbolLanguageFlag: ULMLANGUAGES
	 */
	public static native void renderer_setMapUserLanguage(String userLanguage, int mapSymbolLanguageFlag);
}
