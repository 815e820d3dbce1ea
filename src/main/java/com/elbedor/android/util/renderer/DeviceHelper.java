/*
 * Holds device and installation settings for the map renderer: file paths, screen density, a
 * read-only handle to the downloaded-maps SQLite database and two mode flags. One instance is
 * built and then registered with setInstance; getInstance throws until that has happened, and
 * MapHelper reads the database through it. Static helpers map the default locale to a Language and
 * build the supported language list. Instance helpers read SIM operator data and the SDK level.
 */
package com.elbedor.android.util.renderer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * contains information from the device
 */
public class DeviceHelper {
	private String mapsFilepath;
	private String assetsFilepath;
	
	float density;
	private SQLiteDatabase downloadedMapsDb;
  
	private boolean multiMapMode;

	/**
	 * Built on the first getLanguages call and returned as the same object on every later call.
	 */
	private static List<Language> languages;

	private static DeviceHelper helper;

    /**
     * true for example if a .zip file containing nearly all data of a map has
     * been embedded in the application installation package
     */
    private boolean isSingleMapEmbedded;

	/**
	 * @param density
	 *            : pixel per inch
	 */
	public DeviceHelper(String mapsFilepath, String assetsFilepath, float density, String downloadedMapsDbPath, boolean multiMapMode, boolean isSingleMapEmbedded) {		
		// Opened read-only when the object is constructed, so opening fails if no database file
		// exists at the path. The two flags are separate bits, so adding them combines them.
		downloadedMapsDb = SQLiteDatabase.openDatabase(downloadedMapsDbPath, null, SQLiteDatabase.OPEN_READONLY+SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
		this.mapsFilepath = mapsFilepath;
		this.assetsFilepath = assetsFilepath;
		this.density = density;
		this.multiMapMode = multiMapMode;
		this.isSingleMapEmbedded = isSingleMapEmbedded;
	}

  
	/**
	 * Returns the assets path, not the maps path; getMapsDirectoryPath returns the maps path.
	 */
	public String getFilepath() {
		return assetsFilepath;

	}
	

	/**
	 * Returns the absolute path to the ulm directory, which contains all of the
	 * ulm map and icon files for the application.
	 */
	public String getMapsDirectoryPath() {		
		return mapsFilepath;
	}
	
	/**
	 * Returns the device density.
	 */
	public float getDeviceDensity() {
		return density;
	}

	public static Language getCurrentLanguage() {
		Language language;
		
		// Only the language part of the default locale is compared, so the region is ignored. Any
		// language that matches none of DE, IT, FR or ES falls back to EN.
		String loc = Locale.getDefault().getLanguage();

		if (loc.equals(Language.DE.getLang())) {
			language = Language.DE;
		} else if (loc.equals(Language.IT.getLang())) {
			language = Language.IT;
		} else if (loc.equals(Language.FR.getLang())) {
			language = Language.FR;
		} else if (loc.equals(Language.ES.getLang())) {
			language = Language.ES;
		} else {
			language = Language.EN;
		}
		
		return language;
	}
	
	
	/**
	 * Synchronized so the list is created only once even with concurrent first calls. Every caller
	 * receives the same Vector, so a change made by one caller is seen by all.
	 */
	public static synchronized List<Language> getLanguages() {
		
		if (languages != null) return languages;
		
		languages = new Vector<Language>();
		languages.add(Language.DE);
		languages.add(Language.EN);
		languages.add(Language.FR);
		languages.add(Language.ES);
		languages.add(Language.IT);
		
		return languages;
	}	
	
	public Language getWikiAssetsLanguage(){
		return Language.EN;
	}

	public Language getHelpAndCopyrightLanguage() {
		return Language.EN;
	}
		
	/**
	 * Returns the static singleton instance of this class. 
	 */
	static synchronized public DeviceHelper getInstance() {
		if (helper == null) {
			throw new RuntimeException("DeviceHelper has not yet been initialized");
		}
		return helper;
	}
	
	/**
	 * Must be called before getInstance. Passing null returns the class to the uninitialized
	 * state, in which getInstance throws.
	 */
	static public void setInstance(DeviceHelper dh) {
		helper = dh;
	}

	public SQLiteDatabase getDownloadedMapsDb() {
		return downloadedMapsDb;
	}
	
	public boolean isSingleMapEmbedded() {
		return isSingleMapEmbedded;
	}

	public boolean isMultiMapMode() {
		return multiMapMode;
	}
	
	public String getMCC(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The mobile country code is the first three characters of the SIM operator string, e.g.
		// 26201 gives 262. A string shorter than two characters gives null.
		return (tel.getSimOperator().length()>=2?tel.getSimOperator().substring(0, 3):null);
	}
	
	public String getMNC(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The network code is everything after the first three characters, e.g. 26201 gives 01. A
		// string of three or fewer characters gives null.
		return (tel.getSimOperator().length()>3?tel.getSimOperator().substring(3):null);
	}
	
	public String getCarrierName(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tel.getSimOperatorName();
	}
	
	/**
	 * The same SDK test MenuCompat2 uses to choose its implementation.
	 */
	public boolean isHoneycombOrNewer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
}
