/*
 * Acts as the single, process-wide entry point that prepares local storage and bundled databases,
 * looks up the catalogue of available maps and the table of downloaded maps through their content
 * providers, and opens each map's own SQLite file. An instance is built by one of the creating
 * getInstance overloads, in multi-map mode or in single-map mode for one city. Either constructor
 * runs initCommons, which checks external storage, copies asset databases, sizes the screen and
 * installs the DeviceHelper instance. After that, the no-argument getInstance() hands out the same
 * object. When a map's files are in place, onMapSetupSuccess reads the map's own configuration,
 * rewrites its wiki and POI tables, records it as downloaded and raises the download counter. LRU
 * caches hold recent map and boundary lookups and are cleared on every write that changes a
 * downloaded map.
 */
package com.elbedor.android.lib.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import androidx.collection.LruCache;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.elbedor.android.lib.DB;
import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.db.AvailableMapsProvider;
import com.elbedor.android.lib.db.DownloadedMapsProvider;
import com.elbedor.android.lib.exceptions.ExternalStorageMissingException;
import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.exceptions.SetupFailed;
import com.elbedor.android.lib.inapp.InAppProvider;
import com.elbedor.android.lib.inapp.PlayInAppProvider;
import com.elbedor.android.lib.inapp.SamsungInAppProvider;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.Language;
import com.elbedor.android.util.renderer.MapHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapController;

/**
 * Most state lives in instance fields of the singleton. Quotas, version stamps, the plus flag and
 * promotion data live in the default SharedPreferences, so they outlive the instance and survive
 * getInstance(..., forceNewInstance=true).
 */
public class MapProvider {

	/**
	 * Base URLs for download size checks: getDownloadBinFileSize appends the map's file prefix
	 * plus ".ulmbin.zip", and getDownloadWikiFileSize appends the wiki file name plus
	 * WIKI_ZIPFILE_POSTFIX.
	 */
	public static String DOWNLOADSITE = "http://download.maps.example/";
	public static String DOWNLOADSITE_GUIDE = "http://downloadguides.maps.example/";
	public static String DOWNLOADSITE_WIKI =  "http://downloadwiki.maps.example/";
	
	/**
	 * Asset file under "lib" copied into the internal files directory by initCommons; the name is
	 * used as it stands both for the asset and for the copy.
	 */
	private static String DATABASE_AVAILABLE_MAPS = "Maps2GoDownloadList_40.sqlite.mp3";	
	private static String DATABASE_CATEGORY_NAMES = "category_names.sqlite";
	
	/**
	 * Each CONF_VERSION_* value is compared with the matching PREF_* integer stored after the last
	 * copy. Raising a constant makes the next start re-copy that asset; for example, a stored
	 * value of 10 against 11 triggers a copy and stores 11.
	 */
	private static int CONF_VERSION_AVAILABLE_MAPS = 11;
	private static String PREF_AVAILABLEMAPS_VERSION = "availablemapsversion";
	private static String PREF_CATEGORYNAMES_VERSION = "catnamesversion";
	private static String PREF_CITYMAPDB_VERSION = "citymapdbversion";
	private static int CONF_VERSION_CATEGORYNAMES = 5;
	
	/**
	 * Public and mutable: the single-map constructor overwrites it with the city name, so its
	 * value depends on which constructor ran last.
	 */
	public static String CITYMAPNAME = "CityMaps2Go";
	private String cityName;
	
	private static String DATABASE_DOWNLOADED_MAPS = "Maps2Go.sqlite";
	private static String DATABASE_LOCAL = "LocalDBAttachM2Go.sqlite";
	public static String WIKI_ZIPFILE_POSTFIX = ".zip";
	
	private Context context;
	
	private static MapProvider singleton = null;
	
	private String localMapDirectoryPath;
	private String localWikiDirectoryPath;
	
	/**
	 * Set to true by onMapSetupSuccess after a map is added or replaced; this class never resets
	 * it.
	 */
	public boolean mapViewCacheOutdated = false;
	
	/**
	 * Only the single-map constructor changes these; in multi-map mode cityId stays 0 and
	 * isSingleMapEmbedded keeps its default of true.
	 */
	private int cityId = 0;
	private boolean singleMapMode = false;
	private boolean isSingleMapEmbedded = true;
	private boolean tabletMode;
	
	/**
	 * When true, isTabletMode reports the opposite of the detected tabletMode; toogleTableMode
	 * flips it.
	 */
	private boolean toogleTabletMode = false;		
	
	/**
	 * Fallback for PREF_MAXMAPS when nothing is stored; hasConsumedPromotion compares against it,
	 * so any stored maximum above 5 counts as a used promotion.
	 */
	public static final int CONF_MAXMAPS_DEFAULT = 5;
	
	public static final String PREF_PLUSPACKAGE = "pro";
	public static final String PREF_PROMOTION_JSON = "promoJson";
	/**
	 * Stored as -1 until initCommons seeds it. The map count is raised by onMapSetupSuccess for
	 * new maps only; the plus count is only written through setPlusCountPreference.
	 */
	private static final String PREF_MAPCOUNT = "mapcount"; // number of downloaded maps
	private static final String PREF_PLUSCOUNT = "pluscount"; // number of downloaded wiki packs
	private static final String PREF_MAXMAPS = "maxmaps";
	private static final String PREF_ALLMAPSNORMALIZED = "allmapsnormalized";
	
	/**
	 * Number of wiki packs allowed without the plus package or a promotion; see
	 * isWikiDownloadAllowed and getWikiDownloadsLeft.
	 */
	private int CONF_NUMBER_WIKIPLUSMAX = 1;
	
	public static final String PREF_TMOBILE_SPRING13_PROMO = "spring13TmobilepPromo";
	
	/**
	 * Three states: null means unknown and forces a provider query; TRUE or FALSE is the last
	 * answer, kept until clearDownloadedMapsCache resets it to null.
	 */
	private Boolean hasDownloadedMapsCache = null;
	
	private static final int CONF_CACHESIZE_DOWNLOADEDMAPS = 3;
	private static final int CONF_CACHESIZE_AVAILABLEMAP = 3;
	/**
	 * Both caches are keyed by map id and hold at most three entries each, since LruCache counts
	 * every entry as size 1 unless sizeOf is overridden.
	 */
	private LruCache<Integer, DownloadedMap> downloadedMapCache = new LruCache<Integer, DownloadedMap>(CONF_CACHESIZE_DOWNLOADEDMAPS);
	private LruCache<Integer, AvailableMap> availableMapCache = new LruCache<Integer, AvailableMap>(CONF_CACHESIZE_AVAILABLEMAP);
	/**
	 * Zoom stored as the last zoom of a freshly set-up map, so a new map first opens at level 12
	 * on its centre point.
	 */
	private double INITIALZOOM = 12.0;
	private AvailableMap cityAvailableMap;
	private DownloadedMap cityDownloadedMap;
	/**
	 * Root category id used by getHotelCategories; it is both the first list element and the
	 * cat1_id filter.
	 */
	private final int CONF_HOTEL_CATEGORYTYPE = 14;
	private HashMap<Language, List<Integer>> hotelCategories;
	/**
	 * Static and only ever set to true, so once any instance is created with forcePlus,
	 * hasPlusPackage returns true for the rest of the process.
	 */
	private static boolean forcePlus = false;
	private InAppProvider inAppProvider;
	
	/**
	 * Multi-map constructor: keeps the context and defers all setup, including storage checks and
	 * the in-app provider choice, to initCommons.
	 */
	protected MapProvider(final Context context, final boolean forcePlus, String appStore) throws ExternalStorageMissingException, SetupFailed, ExternalStorageWriteException {
		Logger.v("MapProvider", "initializing multi map mode");
		this.context = context;
		
		initCommons(forcePlus, appStore);
	}	
	
	/**
	 * Single-map constructor: the city's AvailableMap is built from the arguments instead of the
	 * catalogue database, and getAvailableMap returns it for any id. Bundled files are copied only
	 * when the stored city database version is older than the version argument.
	 */
	protected MapProvider(Context context, int mapId, String city, int version, String country) throws ExternalStorageMissingException, ExternalStorageWriteException, SetupFailed {
		
		Logger.v("MapProvider", "initializing single map mode for city:" + city + " id:" + mapId + ", version:" + version + ", country:" + country);
		
		CITYMAPNAME = city;
		this.context = context;
		this.cityId = mapId;
		this.singleMapMode = true;
		this.cityAvailableMap = new AvailableMap(mapId, city, city, 0, city + ".ulmbin.zip", version, 0, country, country, 0, 0, 0);
		
		// The asset's existence becomes isSingleMapEmbedded, which initCommons passes to
		// DeviceHelper, so it has to be set before initCommons runs.
		String fileName = "citymaps/" + city + ".ulmbin.mp3";
		this.isSingleMapEmbedded = FileHelper.assetFileExists(fileName, context);
		Logger.d("MapProvider", "singleMapEmbedded:" + this.isSingleMapEmbedded);
		
		// No app store is passed here, so a single-map instance has no in-app provider:
		// isBillingReady returns false, and setupBilling and triggerPurchase throw
		// NotAvailableException.
		initCommons(false, null);
		try {
			boolean updated = false;
			// Default stored version is 0, so the first start with any positive version copies.
			// The binary copy does not store a version; only createOrUpdateDb does, so if the
			// database asset is missing, the check repeats on every start.
			if (this.getLocalCityMapsDbVersion() < version) {
					 
				// copy bin
				if (FileHelper.assetFileExists(fileName, context)) {
					Logger.d("MapProvider", "copy ulmbin");
					FileHelper.copyAssetsFile("citymaps/", city + ".ulmbin.mp3", this.getLocalMapDirectoryPath(), context);
					updated = true;
				} else {
					Logger.d("MapProvider", "ulmbin not found, will init download later");
				}
				
				// copy db
				Logger.d("MapProvider", "copy ulmdb?");			
				// createOrUpdateDb re-reads the same preference, finds it below version, copies
				// the file into the map directory and stores version as the new
				// PREF_CITYMAPDB_VERSION.
				if (FileHelper.assetFileExists("citymaps/" + city + ".ulmdb.mp3", context)) {
					createOrUpdateDb(context, "citymaps", city + ".ulmdb.mp3", this.getLocalMapDirectoryPath(), MapProvider.PREF_CITYMAPDB_VERSION, version, false);
					updated = true;
				} else {
					Logger.d("MapProvider", "ulmdb not found, will init download later");
				}
				
			}
			
			Logger.d("MapProvider", "store db");			
			// Registers the city in the downloaded-maps table from its freshly copied database.
			// Because onMapSetupSuccess only raises the map count for ids not already downloaded,
			// a version upgrade of an existing city does not change the quota.
			if (updated) {
				this.onMapSetupSuccess(this.cityAvailableMap);
			}
			
			// restore from database
			if (this.isDownloaded(mapId)) {
				// Without a downloaded row, cityDownloadedMap stays null and getCityMap logs an
				// error and returns null until a later onMapSetupSuccess sets it.
				this.cityDownloadedMap = this.getDownloadedMap(mapId);
			}
			
		} catch (IOException e) {
			// Copy failures surface as ExternalStorageWriteException; every other failure,
			// including NotAvailableException from the setup steps, is wrapped in SetupFailed.
			Logger.e("MapProvider", e);
			throw new ExternalStorageWriteException(e);
		} catch (Exception e) {
			Logger.e("MapProvider", e);
			throw new SetupFailed(e);
		}		
	}
	
	public String getCityName() {
		return this.cityName;
	}
	
	public DownloadedMap getCityMap() {
		if (this.cityDownloadedMap == null) {
			Logger.e("MapProvider.getCityMap", "citymap not yet initialized");
		}
		return this.cityDownloadedMap;
	}
	
	public AvailableMap getCityAvailableMap() {
		return this.cityAvailableMap;
	}
	
	public int getCityMapId() {
		return this.cityId;
	}
	
	/**
	 * Writes the view state into the MAPS row, then drops the cached DownloadedMap so the next
	 * getDownloadedMap re-reads the new values. A mapId of 0 or less makes
	 * clearDownloadedMapsCache evict every cached map instead of one.
	 */
	public void storeMapState(int mapId, byte zoomLevel, double latitude, double longitude) throws NotAvailableException {		
		
		Logger.d("MapProvider.storeMapState", "storing map state at lat:" + latitude + ", long:" + longitude + ", zoom:" + zoomLevel);
		
		// Values are concatenated as numbers; for example, zoom 14 at 48.1, 11.5 for map 3 gives
		// "UPDATE MAPS SET LAST_ZOOM = 14, LAST_LATITUDE = 48.1, LAST_LONGITUDE = 11.5 WHERE
		// MAP_ID = 3".
		String sql = "UPDATE MAPS SET LAST_ZOOM = " + zoomLevel + ", LAST_LATITUDE = " + latitude + ", LAST_LONGITUDE = " + longitude + " WHERE MAP_ID = " + mapId;			
		SQLiteDatabase db;
		
		try {
			db = this.getDownloadedMapsDb(true);			
			db.execSQL(sql);
			this.clearDownloadedMapsCache(mapId);
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		}
	}
	
	/**
	 * Reads LAST_LATITUDE, LAST_LONGITUDE and LAST_ZOOM from the MAPS row and applies centre and
	 * then zoom to the controller. A missing row or any SQLException becomes
	 * NotAvailableException.
	 */
	public void restoreMapState(int mapId, MapController controller) throws NotAvailableException {
		
		Logger.d("MapProvider.restoreMapState", "restoring mapid:" + mapId);
		String sql = "SELECT * FROM MAPS WHERE MAP_ID = " + mapId;
		Cursor c = null;
		SQLiteDatabase db;
		
		try {
			
			db = this.getDownloadedMapsDb();			
			
			c = db.rawQuery(sql, null);
			
			boolean success = c.moveToFirst();
			if (!success) {
				throw new NotAvailableException("failed to query map");
			} else {											
				GeoPoint point = new GeoPoint(DB.getD(c, "LAST_LATITUDE", null), DB.getD(c, "LAST_LONGITUDE", null));			
				controller.setCenter(point);
				int zoom = DB.i(c, "LAST_ZOOM", null);
				
				Logger.d("MapProvider.restoreMapState", "restoring lat:" + point.getLatitude() + ", long:" + point.getLongitude() + ", zoom:" + zoom);
				
				
				controller.setZoom(zoom);
				c.close();												
			}
			
		} catch (NotAvailableException ex) {
			// Rethrown unchanged so the "failed to query map" case keeps its own message and is
			// not wrapped a second time by the SQLException handler.
			throw ex;
		} catch (SQLException ex) {
			throw new NotAvailableException(ex);
		} 
		
	}
	
	public boolean isMultiMapMode() {
		return !this.singleMapMode;
	}
	
	public boolean isSingleMapEmbedded() {
		return this.isSingleMapEmbedded;
	}	
	
	/**
	 * Only checked in single-map mode. Device languages are tried in the order DeviceHelper
	 * returns them; the first whose "www/" asset listing is non-empty answers true. An IOException
	 * for one language just moves on to the next.
	 */
	public boolean isSingleMapWikiEmbedded() {
		if (!this.getInstance().isMultiMapMode()) {
			for (Language lang : DeviceHelper.getLanguages()) {
				try {
					String[] list = this.context.getAssets().list("www/" + this.getCityAvailableMap().getWikiFileName(lang));
					Logger.d("MapProvider.isSingleMapWikiEmbedded", this.getCityAvailableMap().getWikiFileName(lang) + ":" + list.toString());
					// An empty listing means no bundled wiki for that language, so the loop
					// continues; false comes back only after every language fails.
					if (list != null && list.length > 0) {
						return true;
					}
				} catch (IOException e) {					
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the first language found by getAvailableWikiLanguage, so the name follows device
	 * language order and propagates NotAvailableException when no language has a wiki.
	 */
	public String getLocalizedWikiDirectoryName(Map map) throws NotAvailableException {
		return map.getWikiFileName(getAvailableWikiLanguage(map));
	}
	
	public String getLocalLocalizedWikiDirectoryPath(Map map) throws NotAvailableException {
		return this.getLocalWikiDirectoryPath() + this.getLocalizedWikiDirectoryName(map);
	}
	
	/**
	 * True exactly when the path lookup succeeds, which needs both a wiki directory or asset for
	 * some device language and a usable local wiki directory.
	 */
	public boolean existsLocalLocalizedWiki(Map map)
	{
		try {
			getLocalLocalizedWikiDirectoryPath(map);
			return true;
		} catch (NotAvailableException ex)
		{
			return false;
		}
	}
	
	/**
	 * A map that cannot be loaded as downloaded is logged and treated as having no wiki.
	 */
	public boolean isWikiAvailable(int mapId) {
		try {
			return this.isWikiAvailable(this.getDownloadedMap(mapId));
		} catch (NotAvailableException e) {
			Logger.e("MapProvider.isWikiAvailable", e);
		}
		return false;
	}
	
	/**
	 * Either a wiki found by existsLocalLocalizedWiki, or, in single-map mode, a wiki bundled in
	 * the assets.
	 */
	public boolean isWikiAvailable(Map map) {
		return this.existsLocalLocalizedWiki(map) || this .isSingleMapWikiEmbedded();
	}
	
	/**
	 * Any one condition is enough: the wiki is already present, free packs remain, a promotion
	 * raised the map quota, or the plus package is active. For example, with one free pack and a
	 * plus count of 0, the download is allowed; at a count of 1, only the other conditions can
	 * allow it.
	 */
	public boolean isWikiDownloadAllowed(Map map) {		
		return this.getInstance().existsLocalLocalizedWiki(map) || this.getInstance().getPlusCountPreference() < CONF_NUMBER_WIKIPLUSMAX || getInstance().hasConsumedPromotion() || this.getInstance().hasPlusPackage();
	}

	/**
	 * Computed as CONF_NUMBER_WIKIPLUSMAX minus the stored count: 1 - 0 = 1, and 1 - 1 = 0. A
	 * result of 0 or less is logged but still returned to the caller.
	 */
	public int getWikiDownloadsLeft() {
		int left = CONF_NUMBER_WIKIPLUSMAX - this.getPlusCountPreference();
		if (left <= 0) 
		{
			Logger.e("MapProvider.getWikiDownloadsLeft", "invalid state, 0 or less left:" + left);
		}
		return left;
	}
	
	/**
	 * The first device language with a wiki wins. For example, with languages [DE, EN] and only
	 * the EN directory present, EN is returned. Throws when no language matches.
	 */
	public Language getAvailableWikiLanguage(Map map) throws NotAvailableException {
		
		for (Language lang : DeviceHelper.getLanguages()) {
			// In single-map mode with an embedded wiki, the check goes against the APK assets
			// under "www/"; otherwise it checks the extracted directory under the local wiki path.
			if (!this.isMultiMapMode() && this.isSingleMapWikiEmbedded()) {
				if (FileHelper.assetDirExists("www/" + map.getWikiFileName(lang), context)) {
					return lang;
				}
			} else {
				if (FileHelper.directoryExists(this.getLocalWikiDirectoryPath() + map.getWikiFileName(lang))) {
					return lang;
				}
			}
		}
		
		throw new NotAvailableException("map:" + map.getId() + " is not available in any languages");
	}
	
	public Language getAvailableWikiLanguage(int mapId) throws NotAvailableException {			
		return this.getAvailableWikiLanguage(this.getInstance().getDownloadedMap(mapId));
	}
	
	/**
	 * Relies on getDownloadedMap throwing. Note that this also throws when the id is missing from
	 * the available-maps catalogue, so such a map reads as not downloaded.
	 */
	public boolean isDownloaded(int mapId) {
		try {
			this.getDownloadedMap(mapId);
			return true;
		} catch (NotAvailableException ex) {
			return false;
		}
	}
	
	/**
	 * Resolves the id in the available-maps catalogue first; a lookup failure only logs and shows
	 * a toast, and no download starts.
	 */
	public void downloadMap(int id, boolean overwrite, Activity activity, boolean downloadWiki) {
				
		AvailableMap map;
		try {
			map = this.getInstance().getAvailableMap(id);
			this.downloadMap(map, overwrite, activity, downloadWiki);
		} catch (NotAvailableException e) {
			Logger.e("MapProvider.downloadMap", e);
			Toast.makeText(activity, "something went wrong ... sorry", Toast.LENGTH_LONG).show();
		}
		
		
	}
	
	/**
	 * Builds "<app external files dir>/<newdir>/". When it is not yet a directory, mkdirs on the
	 * ".auto" child creates the directory together with a ".auto" subdirectory inside it. A false
	 * result from mkdirs throws NotAvailableException. For example, "wiki" yields
	 * ".../files/wiki/", always ending in a slash so file names can be appended directly.
	 */
	private String getLocalSDPath(String newdir) throws NotAvailableException
	{		  
	  String dirPath = this.context.getExternalFilesDir(null) + "/" + newdir + "/";
	  File dir = new File(dirPath);
	  File f = new File(dir + "/" + ".auto");
	  
	  Logger.d("MapProvider.getLocalSDPath", "dir:" + dirPath + ", exists:" + dir.exists() + ", isDir:" + dir.isDirectory());
	  
	  if(!dir.isDirectory())
	  {
		  Logger.d("getLocalMapDir","preparing dir: "+f.getAbsolutePath());
		  boolean cr = f.mkdirs();
		  if (!cr) {
			  throw new NotAvailableException("could not create or read directory " + newdir);
		  }			  
	  } 
	  return dir.getAbsolutePath() + "/";
	}
	
	/**
	 * The path is computed once and cached. If the cached directory has vanished, getLocalSDPath
	 * recreates it at the same location, so the cached string stays valid and is returned.
	 */
	public String getLocalWikiDirectoryPath() throws NotAvailableException {		
		if (this.localWikiDirectoryPath == null) {		  
			this.localWikiDirectoryPath = this.getLocalSDPath("wiki");
		} else {
			File dir = new File(this.localWikiDirectoryPath);
			if (dir == null || !dir.isDirectory()) {
				this.getLocalSDPath("wiki");
			}
		}
		
		return this.localWikiDirectoryPath;
	}
	
	/**
	 * The order matters: storage is checked before anything is copied; prepareLocalDb runs before
	 * any downloaded-maps query; the wiki directory exists before article.css goes into it; and
	 * DeviceHelper needs the map directory and downloaded-maps database path. The quota
	 * preferences are seeded last, because seeding counts rows through the provider.
	 */
	private void initCommons(boolean forcePlus, String appStore) throws ExternalStorageMissingException, ExternalStorageWriteException, SetupFailed {
		
		Logger.v("MapProvider.initCommons");
		
		if (forcePlus) {
			Logger.d("MapProvider.initCommoins", "forcing plus package!");
			MapProvider.forcePlus = true;
		}
		
		// The in-app provider is picked only once per instance and only when appStore matches an
		// implementation's getKey(). An unknown key is logged and leaves the provider null, so
		// later billing calls throw NotAvailableException.
		if (this.inAppProvider == null && appStore != null) {
			if (PlayInAppProvider.getKey().equals(appStore)) {
				this.inAppProvider = new PlayInAppProvider();
			} else if(SamsungInAppProvider.getKey().equals(appStore)) {
				this.inAppProvider = new SamsungInAppProvider();
			}  else {
				Logger.e("MapProvider.initCommons", "invalid appStore:" + appStore);
			}
		}
		
		// Concatenating a null getExternalFilesDir result yields "null/", which is not a
		// directory, so missing external storage still ends in ExternalStorageMissingException.
		String ext = this.getExternalDbPath();
		if (ext == null || !new File(ext).isDirectory()) {
			Logger.e("MapProvider.initCommons", "failed to get external storage directory");
			throw new ExternalStorageMissingException("missing external storage");
		}
		
		this.prepareLocalDb();
		
		String assetsPath = RendererHelper.setupAssets(this.context);
		
		// Copies the available-maps catalogue into the internal files directory only when the
		// stored version is below CONF_VERSION_AVAILABLE_MAPS.
		this.createOrUpdateDb(this.context, "lib", DATABASE_AVAILABLE_MAPS, this.getInternalDbPath(), PREF_AVAILABLEMAPS_VERSION, CONF_VERSION_AVAILABLE_MAPS, false);
		
		// copy category names?
		if (this.getLocalCatNamesVersion() < CONF_VERSION_CATEGORYNAMES) {
			// All five language copies share one version preference and run with force=true. The
			// first call stores the new version, so without force the other four would see an
			// up-to-date version and be skipped.
			this.createOrUpdateDb(this.context, "lib" + "/" + Language.EN.getLang(), DATABASE_CATEGORY_NAMES, this.getInternalDbPath() + Language.EN.getLang(), PREF_CATEGORYNAMES_VERSION, CONF_VERSION_CATEGORYNAMES, true);
			this.createOrUpdateDb(this.context, "lib" + "/" + Language.IT.getLang(), DATABASE_CATEGORY_NAMES, this.getInternalDbPath() + Language.IT.getLang(), PREF_CATEGORYNAMES_VERSION, CONF_VERSION_CATEGORYNAMES, true);
			this.createOrUpdateDb(this.context, "lib" + "/" + Language.FR.getLang(), DATABASE_CATEGORY_NAMES, this.getInternalDbPath() + Language.FR.getLang(), PREF_CATEGORYNAMES_VERSION, CONF_VERSION_CATEGORYNAMES, true);
			this.createOrUpdateDb(this.context, "lib" + "/" + Language.DE.getLang(), DATABASE_CATEGORY_NAMES, this.getInternalDbPath() + Language.DE.getLang(), PREF_CATEGORYNAMES_VERSION, CONF_VERSION_CATEGORYNAMES, true);
			this.createOrUpdateDb(this.context, "lib" + "/" + Language.ES.getLang(), DATABASE_CATEGORY_NAMES, this.getInternalDbPath() + Language.ES.getLang(), PREF_CATEGORYNAMES_VERSION, CONF_VERSION_CATEGORYNAMES, true);
		}				
			
		try {
			Logger.d("MapProvider.initCommons", "copy article.css");
			// Copied on every start, overwriting the previous file, and before DeviceHelper is
			// built; a write failure aborts setup with ExternalStorageWriteException.
			FileHelper.copyAssetsFile("www/", "article.css", this.getLocalWikiDirectoryPath(), context);
		} catch (IOException e) {
			Logger.e("MapProvider.initCommons", e);
			throw new ExternalStorageWriteException(e);
		} catch (NotAvailableException e) {
			Logger.e("MapProvider.initCommons", e);
			throw new SetupFailed(e);
		}
		
		// These metrics feed both screen-size detection, which sets tabletMode, and the density
		// handed to DeviceHelper.
		DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
		
		// activate tablet mode
		detectScreenSize(metrics);	
		
		// init deviceHelper
		try {
			Logger.d("MapProvider", "init deviceHelper with isSingleMapEmbedded:" + this.isSingleMapEmbedded());
			// The DeviceHelper built here becomes the shared instance, so code elsewhere that
			// calls DeviceHelper.getInstance() needs initCommons to have run first.
			DeviceHelper help = new DeviceHelper(this.getLocalMapDirectoryPath(), assetsPath, metrics.density, getDownloadedMapsDbPath(context), isMultiMapMode(), isSingleMapEmbedded());			
			DeviceHelper.setInstance(help);
		} catch (NotAvailableException ex)
		{
			throw new SetupFailed(ex);
		}
		
		Logger.d("MapProvider.initCommons", "downloaded maps count:" + countDownloadedMaps());
		
		// if this was not set, set it to number of downloaded maps.
		if (this.getMapCountPreference() == -1) {
			// Seeds the quota with the maps already present, so downloads made before the counter
			// existed still count against PREF_MAXMAPS.
			setMapCountPreference(countDownloadedMaps());
		}
		
		// Plus packs start at 0, not at the number of existing wikis.
		if (this.getPlusCountPreference() == -1) {
			setPlusCountPreference(0);
		}

	}
	
	/**
	 * One-time pass over every downloaded map that rewrites its POI table through
	 * normalizePoiTable, with each map's database opened for writing.
	 */
	public void checkForNormalizedMaps() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		boolean allDone = prefs.getBoolean(PREF_ALLMAPSNORMALIZED, false);
		Logger.v("MapProvider.checkForNormalizedMaps");
		// The PREF_ALLMAPSNORMALIZED flag is stored only after the loop finishes. Any exception
		// stops the loop, is logged, and leaves the flag false, so the next call starts again from
		// the first map.
		if (!allDone) {
			Logger.d("MapProvider.checkForNormalizedMaps", "go");
			ContentProviderClient client = this.getDownloadedMapsClient();
			String[] sels = new String[] { "MAP_ID" };
			try {
				Cursor c = client.query(DownloadedMapsProvider.getContentUri(), sels, null, null, null);
				boolean ok = c.moveToFirst();
				while (ok) {
					int mapId = c.getInt(c.getColumnIndex("MAP_ID"));
					
					Map map = this.getDownloadedMap(mapId);
					
					this.normalizePoiTable(this.getDownloadedMapDb(map, true), map);
					
					ok = c.moveToNext();
				}
				prefs.edit().putBoolean(PREF_ALLMAPSNORMALIZED, true).commit();
				Logger.d("MapProvider.checkForNormalizedMaps", "success");
			} catch (Exception ex) {
				Logger.e("MapProvider.checkForNormalizedMaps", ex);
			}
		}		
	}	
	
	private int getLocalCatNamesVersion() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_CATEGORYNAMES_VERSION, 0);
	}
	
	public int getLocalCityMapsDbVersion() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_CITYMAPDB_VERSION, 0);
	}
	
	/**
	 * Opens the per-language copy read-only at getCategoryNamesDbPath(lang); the caller must close
	 * it, as getHotelCategories does in its finally block.
	 */
	public SQLiteDatabase getCategoryNamesDb(Language lang) {
		return SQLiteDatabase.openDatabase(this.getCategoryNamesDbPath(lang), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
	}
	
	public String getCategoryNamesDbPath(Language lang) {
		return this.getInternalDbPath() + lang.getLang() + "/" + MapProvider.DATABASE_CATEGORY_NAMES;
	}
	
	/**
	 * A positive id drops one cached DownloadedMap; 0 or a negative id clears the whole cache. The
	 * has-downloaded flag is always reset, and MapHelper receives the same id for its own cache.
	 */
	private void clearDownloadedMapsCache(int id) {
		if (id > 0) {
			this.downloadedMapCache.remove(id);
		} else {
			this.downloadedMapCache.evictAll();
		}
		this.hasDownloadedMapsCache = null;
		MapHelper.clearCache(id);
	}
	
	/**
	 * Answers from hasDownloadedMapsCache when known. Otherwise it asks the provider for all rows
	 * and checks whether there is a first one; a RemoteException is cached as false.
	 */
	public boolean hasDownloadedMaps() {
		
		if (this.hasDownloadedMapsCache != null) {
			return this.hasDownloadedMapsCache;
		}
		
		Logger.v("MapProvider.hasDownloadedMaps");
    	
        ContentProviderClient client = this.getDownloadedMapsClient();                
        try {        	        	
        	
        	Cursor c = client.query(DownloadedMapsProvider.getContentUri(), null, null, null, null);
        	boolean res = c.moveToFirst();
        	
        	Logger.d("MapProvider.hasDownloadedMaps", Boolean.valueOf(res).toString());        	
        	// The answer stays cached until a map is set up, deleted or has its state stored,
        	// since each of those runs clearDownloadedMapsCache.
        	this.hasDownloadedMapsCache = res;
        	return res;
        	
        } catch (RemoteException e) {					
			Logger.d("MapProvider.hasDownloadedMaps", "got exception.");
        	this.hasDownloadedMapsCache = false;
        	return false;				 
		}		
		
	}
	
	/**
	 * Returns the detected value, inverted while the toggle is on.
	 */
	public boolean isTabletMode() {		
		Logger.d("MapProvider.isTabletMode");
		if(toogleTabletMode) {
			return !tabletMode;
		}
		return tabletMode;
	}
	
	public void toogleTableMode() {
		this.toogleTabletMode = !toogleTabletMode;
	}
	
	private static final double TABLETMODE_MININCHES = 5;
	/**
	 * The longer pixel side is divided by densityDpi. Both are ints, so the quotient is truncated
	 * before it is widened to double: 1920 / 320 = 6 means tablet, 1280 / 320 = 4 means phone, and
	 * 1900 / 320 truncates to 5, which is still phone because the test is "<=".
	 */
	private void detectScreenSize(DisplayMetrics metrics) {
		String type;
		double inches = 0;
		
		int largeDim;		
		if(metrics.widthPixels > metrics.heightPixels) {
			largeDim = metrics.widthPixels;
		} else {
			largeDim = metrics.heightPixels;
		}
		
		inches = largeDim / metrics.densityDpi;
		
		// Exactly TABLETMODE_MININCHES counts as a phone screen.
		if (inches <= TABLETMODE_MININCHES) {
			this.tabletMode = false;
			Logger.d("detectScreenSize", "small screen detected"+", density:"+metrics.density);
			type = "phone";
		} else {
			this.tabletMode = true;
			Logger.d("detectScreenSize", "large screen detected"+", density:"+metrics.density);
			type = "tablet";
		}
		
		Logger.track("log", "DeviceScreenDensityDpi", Integer.valueOf(metrics.densityDpi).toString(), (long)0);
		Logger.track("log", "DeviceScreenType", type, (long)0);
		Logger.track("log", "DeviceScreenHeightInches", Double.valueOf(inches).toString(), (long)0);
		
		return;
	}
	
	/**
	 * Copies srcDir/srcFile into targetDir and records newVersion under prefVersion, but only when
	 * the stored version (default 0) is lower or force is set. The preference is written only
	 * after a successful copy, so a failed copy is retried on the next start.
	 */
	private void createOrUpdateDb(Context context, String srcDir, String srcFile, String targetDir, String prefVersion, int newVersion, boolean force) throws ExternalStorageWriteException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int localVersion = prefs.getInt(prefVersion, 0);
		
		Logger.d("createOrUpdateDb", "copy " + srcDir + "/" + srcFile + "? localVersion: " + localVersion + " , apkVersion: " + newVersion);
		
		// With force=true the copy happens even if the stored version is already current.
		if(localVersion < newVersion || force) {
			try {
				Logger.d("createOrUpdateDb", "yes");
				FileHelper.copyAssetsFile(srcDir + "/", srcFile, targetDir + "/", context);
				prefs.edit().putInt(prefVersion, newVersion).commit();
				Logger.d("createOrUpdateDb", "success");
			} catch (Exception ex) {
				Logger.e("createOrUpdateDb", ex);
				throw new ExternalStorageWriteException(ex);
			}
		} else {
			Logger.d("createOrUpdateDb", "skipping copy");
		}
	}
	
	/**
	 * Writes the same preference the single-map constructor compares against, so a lower value
	 * makes the next start re-copy the bundled city files.
	 */
	public void setLocalMapsVersion(int version)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);		
		prefs.edit().putInt(PREF_CITYMAPDB_VERSION, version).commit();
	}
	
	/**
	 * Ensures both internal databases exist, copying each from the "lib/" assets when it cannot be
	 * opened. It then adds the MAPS.normalized column to downloaded-maps databases created before
	 * that column existed.
	 */
	private void prepareLocalDb() throws ExternalStorageWriteException {
		
		Logger.v("prepareDlDb", "test connect to potentially existing dbs. it's ok to fail.");
		
		boolean exists = this.existsDownloadedMapsDb();
		Logger.d("prepareDlDb", "exists: "+exists);
		
		// existsDownloadedMapsDb also returns false for a file that opens but lacks a MAPS table,
		// so an unusable file is replaced by the asset copy.
		if (!exists) {
			String to = this.getInternalDbPath();
			try {
				Logger.d("prepareDlDb", "copying");
				FileHelper.copyAssetsFile("lib/", DATABASE_DOWNLOADED_MAPS, to, context);
				Logger.d("prepareDlDb", "success");
			} catch (IOException ex) {
				Logger.e("prepareLocaleDb", ex);
				throw new ExternalStorageWriteException(ex);
			}
		} 
		
		SQLiteDatabase db = this.getDownloadedMapsDb();
		// Runs on every start. The ALTER only happens once, because DB.hasColumn sees the column
		// on later starts.
		if (!DB.hasColumn(db, "MAPS", "normalized")) {
			Logger.d("MapProvider.prepareLocalDb", "adding noramlized column to downloadedmapsdb");
			db.execSQL("alter table MAPS add normalized integer default 0");
		}
		
		// The local database is only test-opened. A copy failure here is rethrown as an unchecked
		// RuntimeException, not ExternalStorageWriteException, so it escapes the checked
		// exceptions declared by the constructors.
		exists = this.existsLocalDb();
		if(!exists) {
			String to = this.getInternalDbPath();
			try {
				Logger.d("prepareDlDb", "copying local");
				FileHelper.copyAssetsFile("lib/", DATABASE_LOCAL, to, context);
				Logger.d("prepareDlDb", "success local");
			}catch(Exception ex) {
				Logger.e("prepareLocaleDb", ex);
				throw new RuntimeException(ex);
			}
		}
	}
	
	private String getExternalDbPath() {
		return MapProvider.getExternalDbPath(this.context);
	}
	
	private String getInternalDbPath() {		
		return MapProvider.getInternalDbPath(this.context);
	}
	
	/**
	 * External paths sit in the app-specific external files directory and internal paths in
	 * getFilesDir(); both end in "/" so file names can be appended directly.
	 */
	private static String getExternalDbPath(Context context) {		
		return context.getExternalFilesDir(null) + "/";
	}
	
	private static String getInternalDbPath(Context context) {		
		return context.getFilesDir() + "/";
	}		
	
	/**
	 * Without overwrite, a map that getDownloadedMap can load is reported with a toast and not
	 * fetched again.
	 */
	public void downloadMap(final AvailableMap map, boolean overwrite, Activity activity, boolean downloadWiki)  {		
		if (!overwrite) {
			// check if really need to download the map
			DownloadedMap dlMap = null;
			try {
				dlMap = this.getDownloadedMap(map.getId());
				Logger.d("downloadMap", "map " + map.getId() + " already downloaded, skipping download" );

				Toast.makeText(context, "map " + dlMap.getMapName() + " was already downloaded", Toast.LENGTH_LONG).show();
				return;
			} catch (Exception ex) {
				// Any failure of the lookup, including "not found", is logged and the download
				// goes ahead.
				Logger.e("MapProvider.downloadMap", ex);
				// nothing, so downloadMap
			}			
		}
		Logger.d("downloadMap", "initializing map download of id " + map.getId() );
		
		// The progress dialog and activity are handed to MapDownloadAsyncTask, and the map is
		// passed to execute, so the download itself runs in that task.
		ProgressDialog dialog = FrameworkHelper.getProgressDialog(activity.getString(R.string.downloading) + "…", activity);
		MapDownloadAsyncTask task = new MapDownloadAsyncTask(dialog, activity, downloadWiki, true);
		task.execute(map);
	}
	
	public static String getDownloadedMapsDbPath(Context context) {
		return MapProvider.getInternalDbPath(context) + DATABASE_DOWNLOADED_MAPS;
	}
	
	public static String getLocalDbPath(Context context) {
		return MapProvider.getInternalDbPath(context) + DATABASE_LOCAL;
	}		
	
	/**
	 * Reports whether the map's own database file can be opened read-only; the handle is closed
	 * again in the finally block, which also accepts null when opening failed.
	 */
	public boolean existsDownloadedMapDb(int mapId) {
		SQLiteDatabase db = null;
		try {			
			db = this.getDownloadedMapDb(mapId);
			Logger.d("MapProvider.existsDownloadedMapDb", "map:" + mapId + ", exists");
			return true;
		} catch (Exception e) {
			Logger.d("MapProvider.existsDownloadedMapDb", "map:" + mapId + " ex:" + e.toString());
			return false;
		} finally {
			this.returnDownloadedMapDb(db);
		}
	}
	
	/**
	 * Opening the file and querying MAPS proves both that the file exists and that the table is
	 * usable. Any RuntimeException, such as SQLiteException from either step, yields false.
	 */
	private boolean existsDownloadedMapsDb() {
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(getDownloadedMapsDbPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
	        
	        // query the MAPS table to check that the db is usable
	        Cursor c = db.query("MAPS", new String[] { "MAP_NAME" }, "MAP_NAME" + " is null", null, null, null, null);
	        c.close();
	        db.close();
	        return true;
	    } catch (RuntimeException e) {
	        return false;
	    }
		
	}	

        /**
         * Only proves that the file opens; its tables are not checked.
         */
        private boolean existsLocalDb() {
                try {
                        SQLiteDatabase db = SQLiteDatabase.openDatabase(getLocalDbPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                        db.close();
                        return true;
                } catch (RuntimeException e) {
                        return false;
                }
        }
	
	public SQLiteDatabase getDownloadedMapsDb() {		
		return this.getDownloadedMapsDb(true);
	}
	
	/**
	 * Uses the DownloadedMapsProvider object running in this process, obtained through
	 * getLocalContentProvider. Android's getLocalContentProvider returns null when the provider
	 * lives in another process, so this method relies on the provider being local.
	 */
	public SQLiteDatabase getDownloadedMapsDb(boolean writeable) {
		
		// Each call acquires a new ContentProviderClient for the provider's authority.
		DownloadedMapsProvider provider = (DownloadedMapsProvider)this.getDownloadedMapsClient().getLocalContentProvider();
		SQLiteDatabase db;
		if (!writeable) {
			db = provider.getReadableDatabase();
		} else {
			db = provider.getWriteableDatabase();
		}				
				
		return db;
	}
	
	public static String getAvailableMapsDbPath(Context context)
	{
        return getInternalDbPath(context) + DATABASE_AVAILABLE_MAPS;
	}
	
	/**
	 * Deletes in a fixed order: the provider row, the wiki directories, then the addon, database
	 * and binary files, and finally the cache entry. MapHelper gets notifyUpdateDone in finally
	 * whatever happens.
	 */
	public void deleteDownloadedMap(int id) throws NotAvailableException {
		
		Logger.d("MapProvider.deleteDownloadedMap", "mapId:" + id);
		Map map = this.getDownloadedMap(id);
		
		ContentProviderClient client = this.getDownloadedMapsClient();
		try {			        	
        	MapHelper.notifyUpdateStart(id);
        	client.delete(Uri.withAppendedPath(DownloadedMapsProvider.getContentUri(), Integer.toString(id)), null, null);
        	this.deleteLocalizedWikiDirectory(map);
        	// The addon path is derived from the map's database path, which throws when the ulmdb
        	// file is missing, so in that case the database and binary deletions are skipped and
        	// NotAvailableException propagates.
        	FileHelper.delete(this.getDownlaodedMapAddonPath(map));
        	FileHelper.delete(this.getDownloadedMapDbPath(map));
        	FileHelper.delete(this.getDownloadedMapBinPath(map));
        	this.clearDownloadedMapsCache(id);        	        
        } catch (RemoteException ex) {
        	throw new NotAvailableException(ex);
        } finally {
        	MapHelper.notifyUpdateDone(id);
        }
	}
	
	/**
	 * Deletes the map whose id is the first parameter on AsyncTask's background thread; a
	 * NotAvailableException is only logged, and nothing is reported back to the caller.
	 */
	public class DeleteMapTask extends AsyncTask<Integer, Object, Object> {
		
		@Override
		protected Object doInBackground(Integer... params) {
			try {
				deleteDownloadedMap(params[0]);
			} catch (NotAvailableException e) {
				Logger.e("DeleteMapTask", e);
			}
			return null;
		}		
	}
	
	/**
	 * Each pass deletes the directory of the first language getAvailableWikiLanguage finds, so
	 * wikis in several languages are removed one per iteration until none remains.
	 */
	public void deleteLocalizedWikiDirectory(Map map) {
		while (this.existsLocalLocalizedWiki(map)) {
			try {
				FileHelper.deleteRecursive(this.getLocalLocalizedWikiDirectoryPath(map));
			} catch (NotAvailableException e) {
				Logger.e("MapProvider.deleteLocalizedWikiDirectory", e);
			}
		}
	}
	
	/** Whether the map is downloaded in a format of version 40 on, which the in-guide search pages through. */
	public static boolean isNewMap(int mapId) {
		// Maps that are not downloaded, or whose lookup fails, count as false; otherwise the
		// answer depends only on the DownloadedMap's support status.
		try {
			return getInstance().getDownloadedMap(mapId).getSupportStatus() != Const.MapSupportStatus.MAP_NOT_SUPPORTED;
		} catch (NotAvailableException e) {
			return false;
		}
	}

	public DownloadedMap getDownloadedMap(int id) throws NotAvailableException {
		return this.getDownloadedMap(id, false);
	}
	
	/**
	 * Merges two sources: name, internal name and catalogue date come from the available-maps
	 * entry, and bounds, zoom limits, last view, file name, version and download date come from
	 * the downloaded-maps row. ignoreCache=true forces a fresh provider read but still refreshes
	 * the cache.
	 */
	public DownloadedMap getDownloadedMap(int id, boolean ignoreCache) throws NotAvailableException 
	{
		if (!ignoreCache) {
			DownloadedMap map = this.downloadedMapCache.get(id);
			if (map != null) {
				return map;
			}
		}
		
		Logger.d("getDownloadedMap", "loading map " + id );
		
        ContentProviderClient client = this.getDownloadedMapsClient();
        Logger.d("MapProvider.getDownloadedMap", "client is:" + client);
        
        // The catalogue is read before the downloaded-maps query, so a map missing from the
        // catalogue throws NotAvailableException even if a downloaded row exists.
        AvailableMap avMap = this.getAvailableMap(id);
        
        try {        	        	
        	DownloadedMap map = null;
        	Cursor c = client.query(Uri.withAppendedPath(DownloadedMapsProvider.getContentUri(), Integer.toString(id)), null, null, null, null);
        	// A null cursor makes the method return null without throwing and without caching
        	// anything.
        	if (c == null) {
        		map = null;
        	} else {
	        	boolean success = c.moveToFirst();
	        	
	        	if (!success) {
	        		throw new NotAvailableException("downloaded map " + id + " not found");
	        	} else {	        					
	        		
	        		// The last constructor argument is the catalogue date and the one before it is
	        		// the row's MAP_DATE, so callers can compare the local copy's date with the
	        		// catalogue's.
	        		map = new DownloadedMap(id, avMap.getName(), avMap.getIName(),
	        				c.getDouble(c.getColumnIndex("COORD1_LATITUDE")), c.getDouble(c.getColumnIndex("COORD1_LONGITUDE")),
	        				c.getDouble(c.getColumnIndex("COORD2_LATITUDE")), c.getDouble(c.getColumnIndex("COORD2_LONGITUDE")),
	        				c.getDouble(c.getColumnIndex("LAST_LATITUDE")), c.getDouble(c.getColumnIndex("LAST_LONGITUDE")),
	        				c.getDouble(c.getColumnIndex("MIN_ZOOM")), c.getDouble(c.getColumnIndex("MAX_ZOOM")), c.getDouble(c.getColumnIndex("LAST_ZOOM")), 
	        				c.getDouble(c.getColumnIndex("LAST_AZIMUTH")), c.getDouble(c.getColumnIndex("LAST_ELEVATION")), c.getString(c.getColumnIndex("COUNTRY")),
	        				c.getString(c.getColumnIndex("FILE_NAME")), c.getInt(c.getColumnIndex("VERSION")), c.getLong(c.getColumnIndex("MAP_DATE")), avMap.getMapDate());
	        		MapHelper.setBoundaries(c, map);
	        		// Cached only after MapHelper.setBoundaries has filled the boundaries from the
	        		// same cursor, so cache hits carry them too.
	        		this.downloadedMapCache.put(id, map);
	        	}        	
        	}
        	
        	return map;
        	
        } catch (RemoteException e) {
        	throw new NotAvailableException(e);
		} 
	}
	
	/**
	 * A failed catalogue lookup is logged and turns into a null country, which falls back to the
	 * default address format.
	 */
	public AddressFormat getAddressFormatForMapId(int mapId) {
		AvailableMap availableMap = null;
		try {
			availableMap = this.getAvailableMap(mapId);
		} catch (NotAvailableException e) {
			Logger.e("MapProvider.getAddressFormatForCountry", e);
		}
		return this.getAddressFormatForCountry(availableMap == null ? null : availableMap.getCountry());
	}
	
	public AddressFormat getAddressFormatForCountry(String countryId)
	{
		Cursor c = null;
		// With a null country no query runs and the cursor stays null, which leads straight to the
		// default.
		if (countryId != null) {
			c = this.context.getContentResolver().query(AvailableMapsProvider.buildAddressFormatUri(countryId), new String[] { "addressformat", "addressposition" }, null, null, null);
		}
		try {
		if (c != null && c.moveToFirst()) {
			return new AddressFormat(c.getString(0), c.getInt(1));
		}
		// Default: the street name followed by a house number. For "Main Street 12", group 1 is
		// "Main Street" and group 2 is "12". Position 2 makes createLabel put the name before the
		// number.
		return new AddressFormat("(.+)\\s+(\\d+)", 2);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Rows are ordered by MAP_NAME, so this returns the alphabetically first downloaded map. Every
	 * failure, including an empty table, ends up as NotAvailableException.
	 */
	public DownloadedMap getFirstDownloadedMap() throws NotAvailableException {
				
		ContentProviderClient client = this.getDownloadedMapsClient();
		try {
			// Only the id is read from this row; the full map is then loaded through
			// getDownloadedMap, which uses the cache.
			Cursor c = client.query(DownloadedMapsProvider.getContentUri(), null, null, null, "MAP_NAME");		
			
			boolean ok = c.moveToFirst();
			
			if (!ok) {
				throw new NotAvailableException("no downloaded maps");
			}
			
			return this.getDownloadedMap(c.getInt(c.getColumnIndex("MAP_ID")));
		} catch (Exception ex) {
			throw new NotAvailableException(ex);
		}		
	}
	
	/**
	 * In single-map mode the id is ignored and the constructor-built city map is returned.
	 * Otherwise the map comes from the LRU cache or a single-row provider query, and is cached
	 * after it is built.
	 */
	public AvailableMap getAvailableMap(int id) throws NotAvailableException {

		AvailableMap map;
		if (!this.isMultiMapMode()) {
			return this.getCityAvailableMap();
		} else {			
			map = this.availableMapCache.get(id);
		}
		
		if (map == null) {
				
			Logger.d("getAvailableMap", "loading map " + id );
			String[] cols = new String[] { "_id", "MAP_ID", 
					"NAME_EN", "map_name_localized", 
					"R_FILE_NAME", "R_VERSION", "MAP_DATE", "UPDATED_TO_MAP_ID", "R_FILE_SIZE", "wiki_size_localized",
					"COUNTRY", "country_name_localized", "wiki_count_localized" };
	        ContentProviderClient client = this.getAvailableMapClient();
	        Cursor c;
	        try {        	        	
	        	c = client.query(Uri.withAppendedPath(AvailableMapsProvider.getContentUri(), Integer.toString(id)), cols, null, null, null);
	        	if (c == null) {
	        		Logger.e("MapProvider.getAvailableMap", "cursor was null, mapId:" + id);
	        		throw new NotAvailableException("failed to load map:" + id);
	        	}
	        	
	        	boolean success = c.moveToFirst();
	        	
	        	if (!success) {
	        		throw new NotAvailableException("availablemap " + id + " not found");
	        	} else {	
	        		
	        		String filename = DB.get(c, "R_FILE_NAME", null); 
	        		// Rows whose file name Map.trimFileNameExtensions cannot handle are rejected
	        		// with NotAvailableException before any AvailableMap is built or cached.
	        		if (Map.trimFileNameExtensions(filename) == null) {
	        			Logger.e("MapProvider.getAvailableMap", "invalid filename:" + filename + " for map:" + id);
	        			throw new NotAvailableException("loading of map:" + id + " failed, invalid filename:" + filename);
	        		}
	        		
	        		map = new AvailableMap(id, DB.get(c, "NAME_EN", null), DB.get(c, "map_name_localized", null), DB.getI(c, "wiki_count_localized", null),
	        				filename, DB.getI(c, "R_VERSION", null), DB.getL(c, "MAP_DATE", null), DB.s(c, "COUNTRY", null), DB.s(c, "country_name_localized", null),
	        				DB.getI(c, "UPDATED_TO_MAP_ID", null), DB.getD(c, "R_FILE_SIZE", null), DB.getD(c, "wiki_size_localized", null));
	        		this.availableMapCache.put(id, map);
	        	}
	        	
	        	
	        } catch (RemoteException e) {
	        	throw new NotAvailableException(e);
			} 
		}
		
		return map;
	}
	
	/**
	 * Single-map entry point; the arguments only take effect when no instance exists yet.
	 */
	public static synchronized MapProvider getInstance(Context context, int mapId, String city, int version, String country) throws ExternalStorageMissingException, SetupFailed, ExternalStorageWriteException {		
		return getInstance(context, mapId, city, version, false, country, false, null);	
	}
	
	/**
	 * Multi-map entry point; with a null city the full overload picks the multi-map constructor.
	 */
	public static synchronized MapProvider getInstance(Context context, boolean forcePlus, String appStore) throws ExternalStorageMissingException, SetupFailed, ExternalStorageWriteException {		
		return getInstance(context, 0, null, 0, false, null, forcePlus, appStore);
	}
	
	/**
	 * Synchronized on the class so concurrent first calls build only one instance. Once the
	 * singleton exists, the arguments are ignored unless forceNewInstance is true, which replaces
	 * it outright.
	 */
	public static synchronized MapProvider getInstance(Context context, int mapId, String city, int version, boolean forceNewInstance, String country, boolean forcePlus, String appStore) throws ExternalStorageMissingException, SetupFailed, ExternalStorageWriteException {
		if (MapProvider.singleton == null || forceNewInstance) {
			if (city == null) {
				singleton = new MapProvider(context, forcePlus, appStore);
			} else {
				singleton = new MapProvider(context, mapId, city, version, country);
			}
		}
		
		return singleton;
	}
	
	/**
	 * Not synchronized and never builds an instance; it throws until a creating overload has
	 * succeeded at least once.
	 */
	public static MapProvider getInstance() {
		
		if (singleton == null) {
			throw new RuntimeException("not yet initialized");
		}		
		
		return singleton;
	}
	
	/**
	 * Resolved and created once through getLocalSDPath, then cached; unlike the wiki path, it is
	 * not checked again later.
	 */
	public String getLocalMapDirectoryPath() throws NotAvailableException 
	{
		if (this.localMapDirectoryPath == null) {		  
			this.localMapDirectoryPath = this.getLocalSDPath("maps");
		}
		return this.localMapDirectoryPath;
	}
	
	/**
	 * Appends "Addon" to the database path, so it throws exactly when the map's ulmdb file is
	 * missing; the addon file itself is not checked.
	 */
	public String getDownlaodedMapAddonPath(Map map) throws NotAvailableException {	
		return this.getDownloadedMapDbPath(map).concat("Addon");
	}
	
	/**
	 * The result therefore follows the existence of the map's database file, not the existence of
	 * the addon file.
	 */
	public boolean hasAddonDb(Map map) {
		try {
			this.getDownlaodedMapAddonPath(map);
			return true;
		} catch (NotAvailableException e) {
			return false;
		}
	}
	
	/**
	 * Resolves the map's database file inside the local map directory and throws
	 * NotAvailableException when the file does not exist.
	 */
	private String getDownloadedMapDbPath(Map map) throws NotAvailableException {	
		File f = new File(this.getLocalMapDirectoryPath(), map.getDbFileName());
		Logger.v("MapProvider.getDownloadedMapDbPath", "filename:" + map.getDbFileName());
		if (!f.exists()) {
			throw new NotAvailableException("Databasefile (ulmdb) could not be found");
		}
		return f.toString();
	}
	
	private String getDownloadedMapBinPath(Map map) throws NotAvailableException {	
		File f = new File(this.getLocalMapDirectoryPath(), map.getBinFileName());
		if (!f.exists()) {
			throw new NotAvailableException("Binaryfile (ulmbin) could not be found");
		}
		return f.toString();
	}
	
	public SQLiteDatabase getDownloadedMapDb(Map map) throws NotAvailableException {					
		return getDownloadedMapDb(map, false);
	}
	
	/** The ids of the downloaded maps whose area holds the point. */
	public ArrayList<Integer> getDownloadedMapIdsAt(double latitude, double longitude) {
		// The provider receives the point as latitude and longitude query parameters and decides
		// which rows match; every returned MAP_ID is collected, and an empty list means none
		// matched.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Uri uri = DownloadedMapsProvider.getContentUri().buildUpon().appendQueryParameter("latitude", Double.toString(latitude)).appendQueryParameter("longitude", Double.toString(longitude)).build();
		Cursor c = this.context.getContentResolver().query(uri, new String[] { "MAP_ID" }, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * Same query as getDownloadedMapIdsAt, but only the first row is used.
	 */
	public int getMapIdAt(double latitude, double longitude)  {
		
		Uri uri = DownloadedMapsProvider.getContentUri().buildUpon().appendQueryParameter("latitude", Double.toString(latitude)).appendQueryParameter("longitude", Double.toString(longitude)).build();
		Cursor c = this.context.getContentResolver().query(uri, new String[] { "MAP_ID" }, null, null, null);
		try {
			boolean success = c.moveToFirst();
			// -1 signals that no downloaded map covers the point.
			if (!success) return -1;
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
	
	public SQLiteDatabase getDownloadedMapDb(int id) throws NotAvailableException {
		DownloadedMap map = this.getDownloadedMap(id);
		return this.getDownloadedMapDb(map);
	}
	
	/**
	 * Opens the per-map database directly rather than through a provider. The caller owns the
	 * handle and should close it, for example through returnDownloadedMapDb.
	 */
	public SQLiteDatabase getDownloadedMapDb(Map map, boolean writeable) throws NotAvailableException {
		
		int flags;
		if (writeable) {
			flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE;
		} else {
			flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY;
		}
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDownloadedMapDbPath(map), null, flags);
		
		return db;
		
	}
	
	/**
	 * Accepts null and handles that are already closed, so it can be called from finally blocks
	 * whether or not opening succeeded.
	 */
	public void returnDownloadedMapDb(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
	
	/**
	 * Synchronized so two setups cannot interleave their counter updates. The map's database must
	 * already be in the map directory, because its map_config row supplies bounds, centre and zoom
	 * limits.
	 */
	public synchronized void onMapSetupSuccess(AvailableMap avMap) throws NotAvailableException {
		
		Logger.v("onMapSetupSuccess", avMap.toString() + ", mapName:" + avMap.getMapName() + ", iName:" + avMap.getIName());
		
		// Tells a first setup apart from an update, which decides whether the map counter is
		// raised in finally.
		boolean update = false;
		try {
			getDownloadedMap(avMap.getId());
			update = true;
		} catch (NotAvailableException ex) {
		}
		
		// Opened writable because the normalize steps alter and update tables in this file.
		SQLiteDatabase db = this.getDownloadedMapDb(avMap, true);
		
		try {						
			
			Cursor c = db.query("map_config", null, null, null, null, null, null);
			boolean ok = c.moveToFirst();
			
			if (!ok) {
				throw new NotAvailableException("map_config db entry of map " + avMap.getMapName() + " not found");
			}

			// The centre becomes the initial last position, with INITIALZOOM and an azimuth and
			// elevation of 0. The catalogue date fills both date arguments.
			DownloadedMap map = new DownloadedMap(avMap.getMapId(), avMap.getMapName(), avMap.getIName(),
			DB.getD(c, "CORD1_LATITUDE", null), DB.getD(c, "CORD1_LONGITUDE", null),
			DB.getD(c, "CORD2_LATITUDE", null), DB.getD(c, "CORD2_LONGITUDE", null),
			DB.getD(c, "CENTER_LATITUDE", null), DB.getD(c, "CENTER_LONGITUDE", null),
			DB.getD(c, "MIN_ZOOM", null), DB.getD(c, "MAX_ZOOM", null), this.INITIALZOOM, 0, 0, avMap.getCountry(),
			avMap.getFileNamePrefix(), avMap.getVersion(), avMap.getMapDate(), avMap.getMapDate());
			
			c.close();						
			
			// The wiki table is normalized before the POI table, on the same open handle.
			this.normalizeWikiTable(db);
			this.normalizePoiTable(db, map);
			
			this.returnDownloadedMapDb(db);
			// Closed and nulled before the downloaded-maps row is written, so the finally block
			// does not close it again.
			db = null;
			
			this.addDownloadedMapToDatabase(map);
			if (!this.isMultiMapMode()) {
				this.cityDownloadedMap = map;
			}
			
			this.clearDownloadedMapsCache(avMap.getMapId());			
			this.mapViewCacheOutdated = true;
		} finally {
			this.returnDownloadedMapDb(db);
			
			// Runs in finally, so a new map raises the count even when a later step threw.
			if (!update) {
				// on updates, do not increment
				this.setMapCountPreference(this.getMapCountPreference() + 1);
			}
		}
				
	}	

	/**
	 * Reconciles the map's mm_object table with the addon database attached by PoiProvider under
	 * the name "addondb". Each step first collects ids in memory, detaches, then writes inside a
	 * transaction. The method ends by attaching the addon again, so the caller gets the handle
	 * back with it still attached.
	 */
	private void normalizePoiTable(SQLiteDatabase db, Map map) throws NotAvailableException {
		String sql;
		Cursor c;		
		
		Logger.v("MapProvider.normalizePoiTable", "begin");
		PoiProvider.getInstance().attachAddonDatabase(db, map);
		// Finds addon objects whose overlap_id exists in the main table while their own id does
		// not. For example, an addon row (id 500, overlap 42), with 42 in the main table and 500
		// absent, yields the pair 42 → 500.
		sql = "SELECT a.mm_object_id, a.overlap_id FROM addondb.mm_object a LEFT JOIN mm_object o ON (a.overlap_id = o.mm_object_id) LEFT JOIN mm_object o2 ON (a.mm_object_id = o2.mm_object_id) WHERE o.mm_object_id IS NOT NULL AND o2.mm_object_id is null";
		c = db.rawQuery(sql, null);
		
		// Column 1 (overlap_id) becomes from and column 0 (the addon id) becomes to, so the update
		// below renames each main-table object to its addon id.
		Vector<Pair> ids = new Vector<MapProvider.Pair>();
		
		boolean ok = c.moveToFirst();
		while (ok) {
			Pair pair = new Pair();
			pair.from = c.getLong(1);
			pair.to = c.getLong(0);
			ids.add(pair);
			
			ok = c.moveToNext();
		}
		
		// Detached after the ids are gathered and before the transaction begins; the updates only
		// touch the main database.
		PoiProvider.getInstance().detachAddonDatabase(db, map);
						
		db.beginTransaction();
		
		for (Pair pair : ids) {
			sql = "UPDATE mm_object SET mm_object_id = " + pair.to + " WHERE mm_object_id = " + pair.from;
			db.execSQL(sql);
		}
						
		db.setTransactionSuccessful();
		
		// weird xperia SQLITE_IOERR_DIR_FSYNC exception. ignore it.
		try {
			db.endTransaction();
		} catch (SQLiteDiskIOException ex) {
			String msg = ex.getMessage();
			// Only SQLiteDiskIOExceptions whose message contains that code are logged and
			// swallowed; every other disk I/O error propagates.
			if(msg!=null && msg.contains("1290")) {
				Logger.w("Ignoring SQLITE_IOERR_DIR_FSYNC.. Xperia fail..", ex);
			} else {
				throw ex;
			}
		}
		
		// add the poi entry
		PoiProvider.getInstance().attachAddonDatabase(db, map);		
		// Selects addon objects that match no main object by either their id or their overlap_id;
		// each of them gets a placeholder row.
		sql = "SELECT a.mm_object_id, a.obj_type FROM addondb.mm_object a LEFT JOIN mm_object o ON (a.mm_object_id = o.mm_object_id OR a.overlap_id = o.mm_object_id) WHERE o.mm_object_id IS NULL";
		c = db.rawQuery(sql, null);
		ok = c.moveToFirst();
		Vector<PoiPair> ids2 = new Vector<MapProvider.PoiPair>();
		while (ok) {
			PoiPair poi = new PoiPair();
			poi.id = c.getLong(0);
			poi.type = c.getInt(1);
			ids2.add(poi);
			ok = c.moveToNext();
		}
		PoiProvider.getInstance().detachAddonDatabase(db, map);
		
		db.beginTransaction();
		for (PoiPair poi : ids2) {
			// Placeholder rows get an empty searchtextnorm and coordinates 0, 0; only the id and
			// object type come from the addon.
			sql = "INSERT INTO mm_object (mm_object_id, obj_type, searchtextnorm, latitude, longitude) VALUES (" + poi.id + "," + poi.type + ",'',0,0)";
			db.execSQL(sql);
		}		
		db.setTransactionSuccessful();
		
		try {
			db.endTransaction();
		} catch (SQLiteDiskIOException ex) {
			String msg = ex.getMessage();
			if(msg!=null && msg.contains("1290")) {
				Logger.w("Ignoring SQLITE_IOERR_DIR_FSYNC.. Xperia fail..", ex);
			} else {
				throw ex;
			}
		}
		
		// Left attached on return; the other attach/detach pairs in this method are balanced.
		PoiProvider.getInstance().attachAddonDatabase(db, map);
		
		Logger.d("MapProvider.normalizePoiTable", "done");
	}
	
	/**
	 * Adds one uri_<lang> column per device language, plus a normalized column, and fills the uri
	 * columns from titles. A table whose first row already has a uri_en column is left alone.
	 */
	private void normalizeWikiTable(SQLiteDatabase db) {
		
		Logger.v("MapProvider.normalizeWikiTable", db.getPath());
		Cursor c = db.query("wikipedia", null, null, null, null, null, null);
		boolean ok = c.moveToFirst();
		
		// The early return needs at least one row. With an empty table the missing-table error is
		// only logged, and the ALTER statements below still run.
		if (ok) {
			if (c.getColumnIndex("uri_en") != -1) {
				Logger.d("MapProvider.normalizeWikiTable", "uri_en exists");
				return;
			}
		} else {
			Logger.e("MapProvider.normalizeWikiTable", "tried to normalize " + db.getPath() + ", but wiki table was missing");
		}
		
		Logger.d("MapProvider.normalizeWikiTable", "uri_en missing");
		
		// oh, it doesn't exist
		c.close();
		Language lang;
		
		// add columns
		for (Iterator<Language> itr = DeviceHelper.getLanguages().iterator(); itr.hasNext(); ) {
			lang = itr.next();
			// One column per language from DeviceHelper.getLanguages().
			db.execSQL("alter table wikipedia add uri_" + lang.getLang() + " varchar");
		}
		
		// Guarded separately, since this column may already exist even when the uri columns do
		// not.
		if (!DB.hasColumn(db, "wikipedia", "normalized")) {
			db.execSQL("alter table wikipedia add normalized integer default 0");
		}
		
		// update new columns, convert title to uri
		db.execSQL("begin transaction");
		// For each wiki row, ifnull picks the row's own title per language and falls back to the
		// linked mm_object's name. For example, a null title_de with object_name_de "Dom" gives
		// "Dom" in the de column.
		String query = "SELECT w.elbedor_id, ifnull(w.title_de,o.object_name_de) de, ifnull(w.title_en,o.object_name_en) en, ifnull(w.title_fr,o.object_name_fr) fr, ifnull(w.title_es,o.object_name_es) es, ifnull(w.title_it,o.object_name_it) it FROM wikipedia w LEFT JOIN mm_object o ON (o.mm_object_id = w.elbedor_id)";
		c = db.rawQuery(query, null);
		ok = c.moveToFirst();
		if (ok) {
			HashMap<String, Integer> index = new HashMap<String, Integer>();
			while (ok) {
				long id = DB.l(c, "elbedor_id", index);
				List<String> sqlSets = new Vector<String>();
				List<Object> sqlArgs = new Vector<Object>();
				for (Iterator<Language> itr = DeviceHelper.getLanguages().iterator(); itr.hasNext(); ) {
					lang = itr.next();
					// Only non-empty names add a "uri_<lang> = ?" clause and its converted
					// argument; a row with no usable name in any language is skipped.
					String oldNameWiki = DB.get(c, lang.getLang(), index);
					if (StringHelper.isNotEmpty(oldNameWiki)) {
						sqlSets.add("uri_" + lang.getLang() + " = ?");
						sqlArgs.add(StringHelper.getWikiFileName(oldNameWiki, true));
					}
				}
				String sqlSet = StringHelper.implode(sqlSets, ",");
				// The clauses are joined with commas and the values bound as arguments, so the
				// names never enter the SQL text; the row is matched by elbedor_id.
				if (StringHelper.isNotEmpty(sqlSet)) {
					db.execSQL("UPDATE wikipedia SET " + sqlSet + " WHERE elbedor_id = " + id, sqlArgs.toArray());
				}
				ok = c.moveToNext();
			}
		}
		
		try {
			db.execSQL("commit transaction");
		} catch (SQLiteDiskIOException ex) {
			// weird xperia SQLITE_IOERR_DIR_FSYNC exception. these are caught and ignored.
			String msg = ex.getMessage();
			if(msg!=null && msg.contains("1290")) {
				Logger.w("Ignoring SQLITE_IOERR_DIR_FSYNC.. Xperia fail..", ex);
			} else {
				throw ex;
			}
		}
		c.close();		
		Logger.d("MapProvider.normalizeWikiTable", "uri_en added and updated");
	}
	
	
	/**
	 * Builds the MAPS row from a set-up map. _id and MAP_ID both carry the map id, MAP_NAME stores
	 * the internal name, and ACTIVE starts at 0. An existing row for the same id is deleted first,
	 * so the insert replaces it.
	 */
	private void addDownloadedMapToDatabase(DownloadedMap map) throws NotAvailableException {
		ContentValues val = new ContentValues();
		
		val.put("_id", map.getMapId());
		val.put("MAP_ID", map.getMapId());
		val.put("MAP_NAME", map.getIName());	        
        val.put("COORD1_LATITUDE", map.coord1_lat);
        val.put("COORD1_LONGITUDE", map.coord1_long);
        val.put("COORD2_LATITUDE", map.coord2_lat);
        val.put("COORD2_LONGITUDE", map.coord2_long);
        val.put("MIN_ZOOM", map.min_zoom);
        val.put("MAX_ZOOM", map.max_zoom);
        val.put("LAST_LATITUDE", map.last_lat);
        val.put("LAST_LONGITUDE", map.last_long);
        val.put("LAST_ZOOM", map.last_zoom);
        val.put("FILE_NAME", map.getFileNamePrefix());
        val.put("VERSION", map.getVersion());
        val.put("ACTIVE", 0);
        
        ContentProviderClient client = this.context.getContentResolver().acquireContentProviderClient(DownloadedMapsProvider.getContentUri());
        
        try {
        	// Used as an existence test: when no downloaded map with this id can be loaded, the
        	// delete is skipped and the insert alone runs.
        	this.getDownloadedMap(map.getId());
        	try {        	        	
            	client.delete(Uri.withAppendedPath(DownloadedMapsProvider.getContentUri(), Integer.toString(map.getId())), "", null);        	
            } catch (RemoteException ex) {
            	Logger.e("addDownloadedMapToDatabase", "something went wrong deleting old map during update");
            	throw new NotAvailableException(ex); 
            } 
		} catch (NotAvailableException ex) {			
			Logger.d("addDownloadedMapToDatabase", "nothing to update");
		}
        
        try {
        	client.insert(DownloadedMapsProvider.getContentUri(), val);
        	Logger.d("addDownloadedMapToDatabase", "insert executed");
        } catch (RemoteException e) {
			throw new NotAvailableException(e);
		}
	}
	
	/**
	 * Each call acquires a new ContentProviderClient for the downloaded-maps provider.
	 */
	public ContentProviderClient getDownloadedMapsClient() {
		return this.context.getContentResolver().acquireContentProviderClient(DownloadedMapsProvider.getContentUri());
	}
	
	public ContentProviderClient getAvailableMapClient() {
		return this.context.getContentResolver().acquireContentProviderClient(AvailableMapsProvider.getContentUri());
	}
	
	private Poi lastPoi;
	
	/**
	 * Holds the last POI handed in, for later retrieval with getLastPoid; nothing here clears it.
	 */
	public void seLastPoi(Poi poi) {
		this.lastPoi = poi;
	}
	
	public Poi getLastPoid() {
		return this.lastPoi;
	}
	
	public Context getContext() {
		return this.context;
	}
	
	private static final String TABLE_BOUNDARIES = "ulm_aggregated_boundaries";
	private static final int CONF_CACHESIZE_BOUNDARY = 30;
	private LruCache<String, Boundary> boundaryCache = new LruCache<String, Boundary>(CONF_CACHESIZE_BOUNDARY);
	
	/**
	 * Reads one boundary row from the map's own database and caches it under a combined key.
	 */
	public Boundary getBoundaryOfMap(int mapId, int boundaryId) throws NotAvailableException {		
		// The key joins the two ids; boundary 7 in map 3 becomes "7|3". The cache keeps the 30
		// most recently used boundaries.
		String key = boundaryId + "|" + mapId;		
		Boundary boundary = this.boundaryCache.get(key);
		if (boundary != null) {
			return boundary;
		}		
		
		SQLiteDatabase db = this.getDownloadedMapDb(mapId);
		
		String where = "boundary_id = " + boundaryId;
		Cursor c = db.query(TABLE_BOUNDARIES, null, where, null, null, null, null);																		
	    boolean ok = c.moveToFirst();
	    if (!ok) {
	    	throw new NotAvailableException("could not find boundary " + boundaryId + ", in map " + mapId);
	    }
	    
	    Boundary b = new Boundary(DB.i(c, "boundary_id", null), DB.s(c, "boundary_1", null), DB.s(c, "boundary_2", null), DB.s(c, "boundary_3", null),
	    		DB.s(c, "boundary_4", null), DB.s(c, "boundary_5", null), DB.s(c, "boundary_6", null), DB.s(c, "boundary_7", null), 
	    		DB.s(c, "boundary_8", null), DB.s(c, "boundary_9", null), DB.s(c, "boundary_10", null), DB.s(c, "boundary_11", null), 
	    		DB.s(c, "boundary_empty", null), mapId);
	    this.boundaryCache.put(key, b);
	    
	    c.close();
	    this.returnDownloadedMapDb(db);
	    return b;
	}
    
	/**
	 * Counts the rows the provider returns; a RemoteException is logged and yields 0.
	 */
	public int countDownloadedMaps() {
		ContentProviderClient client = this.getDownloadedMapsClient();
		int count = 0;
		try {
			Cursor c = client.query(DownloadedMapsProvider.getContentUri(), null, null, null, null);
			count = c.getCount();
		} catch (RemoteException e) {
			Logger.e("MapProvider.countDownloadedMaps", e);			
		}
		return count;
	}
	
	/**
	 * -1 means never written; initCommons replaces that with the current number of downloaded
	 * maps.
	 */
	public int getMapCountPreference() {
		return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(PREF_MAPCOUNT, -1);
	}
	
	/**
	 * Computed as the maximum minus the used count: 5 - 3 = 2, or after one promotion 10 - 3 = 7.
	 * Values of 0 or less are logged but still returned.
	 */
	public int getMapsLeft() {
		int left = this.getMaxMapCountPreference() - this.getMapCountPreference();
		if (left <= 0)
		{
			Logger.e("MapProvider.getMapsLeft", "invalid state, should not be <= 0, is:" + left);
		}
		return left;
	}
	
	public int getPlusCountPreference() {
		return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(PREF_PLUSCOUNT, -1);
	}
	
	private void setMapCountPreference(int count) {
		Logger.d("MapProvider.setMapCountPreference", "new dl count:" + count);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		prefs.edit().putInt(PREF_MAPCOUNT, count).commit();
	}
	
	public void setPlusCountPreference(int count) {
		Logger.d("MapProvider.setPlusCountPreference", "new dl count:" + count);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		prefs.edit().putInt(PREF_PLUSCOUNT, count).commit();
	}
	
	/**
	 * True once the stored maximum is above the default, which a matching SIM promotion causes by
	 * adding 5.
	 */
	public static boolean hasConsumedPromotion(Context context) {
		return getMaxMapCountPreference(context) > CONF_MAXMAPS_DEFAULT;
	}
	
	public boolean hasConsumedPromotion() {
		return MapProvider.hasConsumedPromotion(context);
	}
	
	/**
	 * Falls back to CONF_MAXMAPS_DEFAULT when nothing has been stored yet.
	 */
	public static int getMaxMapCountPreference(Context context) {
		int max = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_MAXMAPS, CONF_MAXMAPS_DEFAULT);
		Logger.d("MapProvider.getMaxMapCountPreference", "MaxMapCount:" + max);
		return max;
	}
	
	public int getMaxMapCountPreference() {
		return MapProvider.getMaxMapCountPreference(this.context);
	}
	
	public void setMaxMapCountPreference(int max) {
		Logger.d("MapProvider.setMaxMapCountPreference", "new max:" + max);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		prefs.edit().putInt(PREF_MAXMAPS, max).commit();
	}
	
	public void setPromoJson(String json) {
		this.getPrefs().edit().putString(MapProvider.PREF_PROMOTION_JSON, json).commit();
	}
	
	public String getPromotionJson() {
		return this.getPrefs().getString(MapProvider.PREF_PROMOTION_JSON, null);
	}
	
	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	/**
	 * The static forcePlus flag short-circuits the preference, so the stored value only matters
	 * when no instance was created with forcePlus.
	 */
	public static boolean hasPlusPackage(Context context) {
		boolean res = true;
		if (!forcePlus) {
			res = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PLUSPACKAGE, false);
			Logger.d("MapProvider.hasPlusPackage", Boolean.valueOf(res).toString());
		}
		return res;
	}
	
	public boolean hasPlusPackage() {
		return MapProvider.hasPlusPackage(this.context);
	}
	
	public void setPlusPackage(boolean enabled) {
		Logger.v("MapProvider.setProPackage", Boolean.valueOf(enabled).toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		prefs.edit().putBoolean(PREF_PLUSPACKAGE, enabled).commit();
	}
	
	/**
	 * All three billing methods synchronize on the instance and depend on the provider chosen in
	 * initCommons.
	 */
	public synchronized boolean isBillingReady() {
		if (this.inAppProvider != null) {
			return this.inAppProvider.isBillingReady();
		}
		return false;
	}
	
	/**
	 * Throws when no in-app provider was chosen, as in single-map mode or with an unknown store
	 * key.
	 */
	public synchronized void setupBilling(Activity activity) throws NotAvailableException {
		if (this.inAppProvider == null) {
			throw new NotAvailableException("InAppProvider not ititialized");
		}
		this.inAppProvider.setupBilling(activity);
	}
	
	/**
	 * Returns the provider only when it is a SamsungInAppProvider; otherwise null.
	 */
	public synchronized SamsungInAppProvider getSamsungInAppProvider() {
		SamsungInAppProvider provider = null;
		if (this.inAppProvider != null && this.inAppProvider instanceof SamsungInAppProvider) {
			provider = (SamsungInAppProvider)this.inAppProvider;
		}
		return provider;
	}
	
	/**
	 * Evaluates the stored promotion JSON array against the SIM's MCC and MNC. A matching entry
	 * raises the map maximum by 5 and returns its promoText. Both the no-match and the error paths
	 * clear the JSON too, so each stored promotion list is evaluated once.
	 */
	public String getActiveSimPromotionMessage()
	{
		Logger.v("MapProvider.getActiveSimPromotionMessage");
		String json = this.getPromotionJson(); 		
		if (json == null) {
			return null;
		}
		try {
			String mcc = DeviceHelper.getInstance().getMCC(this.context);
			String mnc = DeviceHelper.getInstance().getMNC(this.context);
			String name = DeviceHelper.getInstance().getCarrierName(this.context);
			
			Logger.d("MapProvider.getActiveSimPromotionMessage", "sim mcc:" + mcc + ",mnc:" + mnc + ",name:" + name);

			JSONArray promos = new JSONArray(json);
			for (int i = 0; i < promos.length(); i++) {
				JSONObject promo = promos.getJSONObject(i);
				// An entry is skipped when it has "mcc" and the SIM's MCC is empty or different,
				// or when it has an "mnc" array that lacks the SIM's MNC. An entry with neither
				// key matches any SIM. For example, {"mcc":"123","mnc":["45"]} matches only a SIM
				// reporting 123 and 45.
				if ((promo.has("mcc") && (StringHelper.isEmpty(mcc) || !mcc.equals(promo.getString("mcc")))) ||
						(promo.has("mnc") && !this.isPromoArrayMatch(promo.getJSONArray("mnc"), mnc))) {
					// no match
					continue;
				}
				Logger.d("MapProvider.hasSimPromotionActive", "found an active promotion");
				// The quota is raised before promoText is read, so an entry without promoText
				// still adds 5 maps; the JSONException then lands in the catch, which clears the
				// JSON and returns null.
				this.setMaxMapCountPreference(getMaxMapCountPreference(this.context) + 5);
				this.setPromoJson(null);
				
				String msg = promo.getString("promoText");
				Logger.d("MapProvider.getActiveSimPromotionMessage", "msg:" + msg);
				return msg;
			}
			
			Logger.d("MapProvider.hasSimePromotionActive", "no active promotion");
			// Cleared even without a match, so the same list is not checked again on the next
			// call.
			this.setPromoJson(null);
			
		} catch (Exception ex) {
			Logger.e("MapProvider.isSimPromotionActive", ex);
			
			this.setPromoJson(null);
		}
		return null;
	}
	
	/**
	 * An empty SIM value matches nothing; otherwise the array is scanned for an exact string
	 * match.
	 */
	private boolean isPromoArrayMatch(JSONArray arr, String simValue) throws JSONException
	{
		if (StringHelper.isEmpty(simValue)) {
			return false;
		}
		
		for (int j = 0; j < arr.length(); j++) {
			if (simValue.equals(arr.getString(j))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Queries the remote size of the map's binary archive under DOWNLOADSITE; failures surface as
	 * NotAvailableException.
	 */
	public long getDownloadBinFileSize(Map map) throws NotAvailableException {
		return FileHelper.getSize(DOWNLOADSITE + map.getFileNamePrefix() + ".ulmbin.zip");
	}
	
	/**
	 * The wiki archive name comes from the map with a null language.
	 */
	public long getDownloadWikiFileSize(Map map) throws NotAvailableException {
		return FileHelper.getSize(DOWNLOADSITE_WIKI + map.getWikiFileName((Language)null) + WIKI_ZIPFILE_POSTFIX);
	}
	
	/**
	 * Writes the flag into the MAPS.normalized column that prepareLocalDb makes sure exists; the
	 * cached DownloadedMap is not cleared here.
	 */
	public void setDownloadedMapNormalized(int mapId, int normalized) {
		Logger.d("MapProvider.setDownloadedMapNormalized", "mapId:" + mapId + ",normalized:" + normalized);
		SQLiteDatabase db = this.getInstance().getDownloadedMapsDb();
		db.execSQL("UPDATE MAPS SET normalized = " + normalized + " WHERE MAP_ID = " + mapId);
	}	
	
	public void triggerPurchase(Activity activity) throws NotAvailableException {		
		if (this.inAppProvider == null) {
			throw new NotAvailableException("InAppProvider not ititialized");
		}
		this.inAppProvider.triggerPurchase(activity);		
	}
	
	public InAppProvider getInAppProvider() {
		return this.inAppProvider;
	}
	
	/**
	 * Builds and caches, per current language, the list of hotel object types: the root type 14
	 * followed by every obj_type_id whose cat1_id is 14 in that language's category-names
	 * database, for example [14, 101, 102].
	 */
	public List<Integer> getHotelCategories()
	{
		Language currentLang = DeviceHelper.getCurrentLanguage();
		List<Integer> cats = null;
		
		if (this.hotelCategories == null || !this.hotelCategories.containsKey(currentLang)) {
			if (this.hotelCategories == null) {
				this.hotelCategories = new HashMap<Language, List<Integer>>();
			}
			
			if (this.hotelCategories.containsKey(currentLang)) {
				cats = this.hotelCategories.get(currentLang);
			} else {
				cats = new Vector<Integer>();
				// The root type itself goes first, so the list is never empty even if the query
				// finds no children.
				cats.add(CONF_HOTEL_CATEGORYTYPE);
				String sql = "select obj_type_id from ulm_obj_type where cat1_id = " + CONF_HOTEL_CATEGORYTYPE;
				
				SQLiteDatabase db = null;
				Cursor c = null;
				try {
					db = this.getCategoryNamesDb(DeviceHelper.getCurrentLanguage());
					c = db.rawQuery(sql, null);
					boolean ok = c.moveToFirst();
		    		while (ok) {
		    			cats.add(c.getInt(0));		    			
		    			ok = c.moveToNext();
		    		}
				} finally {
					if (c != null) {
						c.close();
					}
					if (db != null) {
						db.close();
					}
				}
				// Cached for the lifetime of the singleton; later calls in the same language skip
				// the database.
				this.hotelCategories.put(currentLang, cats);
			}			
			
		} else {
			cats = this.hotelCategories.get(currentLang);	
		}
		
		return cats;
		
	}
	
	/**
	 * One addon object that matched nothing in the main table; its id and type feed the
	 * placeholder insert in normalizePoiTable.
	 */
	private class PoiPair {
		public double id;
		public int type;
	}
	
	/**
	 * One id rename in normalizePoiTable: the main-table object with id from is given id to.
	 */
	private class Pair {
		public long from;
		public long to;
	}
	
	/**
	 * How a country writes addresses: addressRegex splits a street string, and addressPosition
	 * says whether the number comes after the name (2) or before it.
	 */
	public static class AddressFormat {		
		public int addressPosition;
		public String addressRegex;
		
		public AddressFormat(String addressRegex, int addressPosition) {
			this.addressRegex = addressRegex;
			this.addressPosition = addressPosition;
		}
		
		/**
		 * With position 2, the POI name "Main Street" and number "12" give "Main Street 12"; any
		 * other position gives "12 Main Street".
		 */
		public void createLabel(AddressLocation addressLocation, Poi poi) {
			String label;
			if (this.addressPosition == 2) {
				label = poi.getIName() + " " + addressLocation.getAddressNo();
			} else {
				label = addressLocation.getAddressNo() + " " + poi.getIName();
			}
			addressLocation.setLabel(label);			
		}
		
		@Override
		public String toString() {			
			return "[" + addressPosition + "],[" + this.addressRegex + "]";
		}
	}
}
