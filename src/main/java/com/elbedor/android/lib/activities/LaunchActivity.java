/*
 * Runs one-time, process-wide startup and then decides whether a single city map can open or must
 * first download files. onCreate calls setupApp, which reads city.properties from the assets, may
 * start a background promotion download, creates the MapProvider and PoiProvider instances and
 * starts the wiki normalization thread; billing setup follows. onStart re-reads the stored consent
 * and turns analytics on or off, and onStop stops the activity tracker. checkMultiMapAssets
 * computes the missing download size on a background thread, storing downloadBin, downloadWiki and
 * needsUpdate in fields. On the UI thread it then shows an error, asks the user to download, or
 * opens the map activity.
 */
package com.elbedor.android.lib.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.exceptions.ExternalStorageMissingException;
import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.exceptions.SetupFailed;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapDownloadAsyncTask;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.NormalizeWikiAsnycTask;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.trace.ExceptionHandler;

import java.io.IOException;
import java.sql.Date;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base activity doing the initial setup: reading the properties, setting up
 * maps, billing and analytics.
 */
public class LaunchActivity extends FragmentActivity {

	/**
	 * Read by setupAnalytics; nothing in this class sets it to true, so analytics and remote
	 * exception reporting start only if other code sets it first.
	 */
	public static boolean remoteErrorTrackingEnabled = false;

	public static final String PREF_FIRST_APPSTART = "firstappstart";
	public static final String PREF_NUM_APPSTARTS = "appstarts";
	public static final String PREF_USERCONSENT = "userconsent";
	
	/**
	 * Stored under PREF_USERCONSENT; checkUserConsent enables tracking for UNDEF (0) and YES (1),
	 * and disables it for every other stored value.
	 */
	public static final int PREF_VALUE_NO = -1;
	public static final int PREF_VALUE_MAYBE = 2;
	public static final int PREF_VALUE_YES = 1;
	public static final int PREF_VALUE_UNDEF = 0;
	
	public static final String PREF_REDEEM_PREFIX = "redeem_";
	public static final String PREF_RATING_Q1_LASTASKED = "rating_q1_last_asked";
	public static final String PREF_RATING_Q1_LASTANSWER = "rating_q1_last_answer";
	public static final String PREF_RATING_Q2_LASTASKED = "rating_q2_last_asked";	
	public static final String PREF_RATING_Q2_LASTANSWER = "rating_q2_last_answer";
	
	public static final String PREF_RATING_Q1_VERSION = "rating_q1_version";
	
	public static final int NUM_STARTS_BEFORE_RATING_QUESTION = 10;
	public static final int NUM_DAYS_BEFORE_RATING_QUESTION = 5;
	public static final int NUM_DAYS_BETWEEN_RATING_QUESTIONS = 7;	
	
	protected static final String PROP_MARKET = "market";
	protected static final String PROP_APPSTORE = "appStore";
	protected static final String PROP_FORCEPLUS = "forcePlus";
	
	/**
	 * Static, so it holds for the whole process and setup runs once even when several activities
	 * are created. It is set only after the providers are created, so an exception thrown before
	 * then leaves it false and the next call retries.
	 */
	private static boolean setupDone = false;

	// manage asynctask that normalizes the wiki articles
	public static NormalizeWikiAsnycTask normalizeTask = null;
	/**
	 * Cleared each time startNormalizeTask starts a new thread.
	 */
	public static boolean rerunNormalizeTaskWhenDone = false;
	
	public static Tracker tracker = null;
	
	// signature of the release key; an app signed with it is treated as a release build
	private static final Signature SIG_RELEASE = new Signature(
			"30820259308201c2a00302010202044fb81bb7300d06092a864886f70d01010505003070310b3009060355040613024154310f300d060355040813065669656e6e61310f300d060355040713065669656e6e6131133011060355040a130a556c6d6f6e20476d624831133011060355040b130a556c6d6f6e20476d6248311530130603550403130c4c617572696e204865726c743020170d3132303531393232313632335a180f32313131303432363232313632335a3070310b3009060355040613024154310f300d060355040813065669656e6e61310f300d060355040713065669656e6e6131133011060355040a130a556c6d6f6e20476d624831133011060355040b130a556c6d6f6e20476d6248311530130603550403130c4c617572696e204865726c7430819f300d06092a864886f70d010101050003818d0030818902818100a7ad8bda34484c31d980558d28fadd9b86c6d51fea7ea8add4430ae3b5f63026c9c00491ea4289a9e0657b4314a00b27e45f43201dd4f347e9a02c702cc343cdc13ac0b9301568858d459d0e612280087860fb89bdc8d1c31d16a28428cd2fc87ed61b38618ce88f65b4db42628731d317c73d2fc347edcb72c60fc5410f778f0203010001300d06092a864886f70d01010505000381810027ec7377a71934fe4036ad0e18ebba882cd612d35e5f1880a3cfa9f885d34fffe8ba0dc6682cce4667636851145eb9ebbd247b82a9beaf9da38c43d516bae290f5b7431ade05f3188e88b8c639083ef857b9aa2a3720779e771f1846d86b16f1efb41fff01aa85e8a6ee3770d96f19fddedb0ca2189569c270850556b4402f2a");


	/**
	 * Fetched by LoadPromotionAsyncTask; the response body is stored under the promoJson
	 * preference key.
	 */
	private static final String CONF_URL_PROMOTION = "https://download.cityapp.example/CMTGSIMWhiteList-Android.json";

	
	@Override
	protected void onStart() {
		Logger.v("LaunchActivity.onStart()");
		super.onStart();
		// Runs on every start, so a change in stored consent takes effect the next time the
		// activity becomes visible.
		setupAnalytics();
	}
	
	@Override
	protected void onStop() {
		Logger.v("LaunchActivity.onStop()");
		super.onStop();
	    // Called whether or not tracking was enabled in setupAnalytics.
	    EasyTracker.getInstance().activityStop(this);		
	}
	
	/* see LaunchActivity::onCreate(Bundle, boolean) */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.v("LaunchActivity.onCreate(Bundle)");
		// The theme is applied before super.onCreate so that the window is built with it.
		setMyTheme();
		
		super.onCreate(savedInstanceState);
		try {
			// The application context is passed because the setup state is static and outlives
			// this activity.
			setupApp(getApplicationContext());
			setupBilling();		
		} catch (ExternalStorageMissingException
				| SetupFailed | ExternalStorageWriteException e) {
			// All three setup failures show the same storage message and finish the activity.
			showErrorAndQuit(R.string.external_storage_error);
		}
		
	}
	
	/**
	 * Override this method to set your custom theme.
	 * 
	 * This method is called in LaunchActivity.onCreate() before any
	 * other platform specific code like setContentView() is called.
	 * 
	 */
	public void setMyTheme() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light);
		} else {
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}		
	}
	
	
	/**
	 * This variant for subclasses does not call setMyTheme, and setup is optional. Unlike the
	 * one-argument onCreate, it also detects a release signature and counts app starts.
	 */
	public void onCreate(Bundle savedInstanceState, boolean setup) {
		Logger.v("LaunchActivity.onCreate(Bundle, boolean)");
		super.onCreate(savedInstanceState);
		if (setup) {
			try {
				setupApp(getApplicationContext());
				setupBilling();				
			} catch (ExternalStorageMissingException e) {
				Logger.e(null, e);
				showErrorAndQuit(R.string.external_storage_error);
			} catch (SetupFailed e) {
				Logger.e(null, e);
				showErrorAndQuit(R.string.external_storage_error);
			} catch (ExternalStorageWriteException e) {
				Logger.e(null, e);
				showErrorAndQuit(R.string.external_storage_error);
			}
		}		
		// Logger.isReleaseBuild is static, so once a release signature is matched the package
		// lookup is skipped for the rest of the process.
		if (!Logger.isReleaseBuild) {
			PackageManager pm = null;
			pm = this.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
				// The loop stops at the first signature that equals SIG_RELEASE.
				for (int i=0;i < pi.signatures.length && !Logger.isReleaseBuild ;i++) {
					if (pi.signatures[i].equals(SIG_RELEASE)) {
						Logger.isReleaseBuild = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e("PackageManager couldn't find own PackageName?!",e);
			}			
			if (Logger.isReleaseBuild) {
				Logger.i("Release Build detected!");
			} 
		}
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// the first start is only stored if not set yet
		Date firstStart = new Date(System.currentTimeMillis());
		
		// The first start time is written only once; the start counter grows on every call, so a
		// stored 9 becomes 10.
		if (!prefs.contains(PREF_FIRST_APPSTART)) {
			editor.putLong(PREF_FIRST_APPSTART, firstStart.getTime());
		}
		int appstarts = prefs.getInt(PREF_NUM_APPSTARTS, 0);
		appstarts++;
		editor.putInt(PREF_NUM_APPSTARTS, appstarts);
		// commit writes synchronously, so both values are on disk before onCreate returns.
		editor.commit();		
	}
	
	
	public void setupBilling() {
		try {
			// Billing is set up only in multi-map mode with an in-app provider, and isBillingReady
			// stops it from being set up twice.
			if (MapProvider.getInstance().isMultiMapMode() && MapProvider.getInstance().getInAppProvider() != null) {
				if (MapProvider.getInstance().isBillingReady()) {
					Logger.d("LaunchActivity.setupBilling", "skipping, already setup up.");
				} else {
					MapProvider.getInstance().setupBilling(this);
				}
			}
		} catch (NotAvailableException nae) {
			Logger.d("LaunchActivity.setupBilling","skipping, in app purchase not available");
		}		
	}

	private void loadPromotion(boolean forcePlus) {
		
		Logger.v("LaunchActivity.loadPromotion");
		// download the promotion json in the background and store it in the preferences
		if (!forcePlus && !MapProvider.hasConsumedPromotion(getApplicationContext()) && !MapProvider.hasPlusPackage(getApplicationContext())) {
			if (!getPackageName().equals("com.elbedor.android.citymaps2gofull")) {
				new LoadPromotionAsyncTask().execute();
			}
		}		
	}

	/* 
	 * customizable showError, will be called when setupApp finishes with error
	 */
	
	public void showErrorAndQuit(int string_resource) {
		NotificationHelper.showErrorAndFinish(getString(string_resource), this);
	}
	
	/*
	 * sync'd because multiple activities might trigger this
	 */
	public synchronized void setupApp(Context context) 
			throws ExternalStorageMissingException, SetupFailed, ExternalStorageWriteException {		
		Logger.v("LaunchActivity.setupApp");
		
		if (setupDone) {
			Logger.d("LaunchActivity.setupApp", "skipping setup, already done");
		} else {
			String appStore = null;			
			boolean forcePlus = false;
			
			// read the optional forcePlus and appStore properties from city.properties
			try {
				// A missing file throws IOException and leaves the defaults, appStore null and
				// forcePlus false. Only the exact string "true" turns forcePlus on.
				Properties prop = getMultiMapProperties();
				String plusProp  = prop.getProperty(PROP_FORCEPLUS);				
				appStore = prop.getProperty(PROP_APPSTORE);
				if ("true".equals(plusProp)) {
					forcePlus = true;
				}
				Logger.d("LaunchActivity.setupApp" , "city.properties file found");
			} catch (IOException ioe) {
				Logger.w("LaunchActivity.setupApp" , "city.properties file not found");
			}
			
			loadPromotion(forcePlus);

			// The argument-taking getInstance calls run here, before the no-argument getInstance
			// calls that the rest of setup uses.
			MapProvider.getInstance(context, forcePlus, appStore);
			PoiProvider.getInstance(context);
			
			MapProvider.getInstance().checkForNormalizedMaps();			
			// we got here, so set stuff up!
			setupDone = true;
			startNormalizeTask(false);
			Logger.d("LaunchActivity.setupApp", "done");
		}
	}
	
	/**
	 * Static and synchronized, so calls from any instance are serialized on the class. A finished
	 * thread is dropped and replaced. With ignoreAlreadyRunning true, a new thread is started even
	 * while the old one is still alive.
	 */
	public static synchronized void startNormalizeTask(boolean ignoreAlreadyRunning) {
		Logger.v("LaunchActivity.startNormalizeTask", "ignore:" + ignoreAlreadyRunning + ", task:"  + normalizeTask);

		if (normalizeTask != null && !normalizeTask.isAlive()) {
			Logger.d("LaunchActivity.startNormalizeTask","dead setting to null");
			normalizeTask = null;
		}
		
		if (normalizeTask == null || ignoreAlreadyRunning) {
			rerunNormalizeTaskWhenDone = false;
			normalizeTask = new NormalizeWikiAsnycTask();
			normalizeTask.start();
		}
	}
	
	public int getCityMapEmbeddedVersion() throws IOException {
		Properties p = getMultiMapProperties();
		String version = p.getProperty("mapVersion");
		// If mapVersion is absent, parseInt gets null and throws NumberFormatException.
		// getSingleMapAssetsSize catches this in its general handler and returns 0.
		return Integer.parseInt(version);
	}
	
	public void setupAnalytics() {	
		
		checkUserConsent();
		if (remoteErrorTrackingEnabled) {
			Logger.d("LaunchActivity.setupAnalytics", "enabling tracking");
			ExceptionHandler.register(this);
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getInstance().setContext(this);
			GoogleAnalytics.getInstance(this).setDebug(false);			
			tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
			
		} else {
			Logger.d("LaunchActivity.setupApp","disable tracking");
		}
	}
	
	private boolean downloadWiki = false;
	private boolean downloadBin = false;
	private boolean needsUpdate = false;
	
	/**
	 * Runs on a background thread. Returns the total bytes to download and sets downloadBin,
	 * downloadWiki and needsUpdate for the dialog; a failed size query returns -1, any other
	 * failure returns 0.
	 */
	private long getSingleMapAssetsSize() {
		long missing = 0L;
		try {
			boolean localDbExists = MapProvider.getInstance().existsDownloadedMapDb(MapProvider.getInstance().getCityMapId());
			
			Logger.d("MapProvider", "localDbExists:" + localDbExists + ", isSingleMapEmbeddedBinMissing:" + isSingleMapEmbeddedBinMissing());
			
			// reset to false
			downloadBin = false;
			
			// state variable for the download alert dialog title
			needsUpdate = MapProvider.getInstance().getLocalCityMapsDbVersion() >= getCityMapEmbeddedVersion() || MapProvider.getInstance().getLocalCityMapsDbVersion() <= 0 ? false : true;
			
			Logger.d("LaunchActivity.checkMultiMapAssets", "localCityMapsDbVersion:" + MapProvider.getInstance().getLocalCityMapsDbVersion() + ", cityMapEmbeddedVersion:" + getCityMapEmbeddedVersion());					
			
			// needsUpdate is true only when the local db version is positive and below the
			// embedded version. For example, local 3 and embedded 5 gives true; local 0, or local
			// 5 with embedded 5, gives false. The bin is fetched only when it is not in the assets
			// and there is either no downloaded db or an update is due.
			if ((isSingleMapEmbeddedBinMissing() && (!localDbExists || needsUpdate))) {
				if (needsUpdate) {
					Logger.d("MapProvider","map needs update downloading");
				} else {
					Logger.d("MapProvider", "no embedded ulmbin and no downloaded ulmdb found, downloading both");
				}
				try {					
					missing += MapProvider.getInstance().getDownloadBinFileSize(MapProvider.getInstance().getCityAvailableMap());
					// downloadBin becomes true only after the size query succeeds.
					downloadBin = true;
				} catch (NotAvailableException e) {
					Logger.e("LaunchActivity.checkMultiMapAssets",e);
					// -1 makes the dialog step show the download error on the UI thread.
					return -1;
				}
			}
			
			// reset to default
			downloadWiki = false;
			
			boolean localWikiExists = false;
			// Whether a local wiki exists is decided only by whether the path lookup throws.
			try {
				MapProvider.getInstance().getLocalLocalizedWikiDirectoryPath(MapProvider.getInstance().getCityAvailableMap());
				localWikiExists = true;
			} catch (Exception e) {
				// ignore silently
			}
			
			Logger.d("MapProvider","localWikiExists:" + localWikiExists + ", isSingleMapEmbeddedWikiMissing:" + isSingleMapEmbeddedWikiMissing());
			
			if (isSingleMapEmbeddedWikiMissing() && (!localWikiExists || needsUpdate)) {
				Logger.d("MapProvider","no www found, downloading");
				try {	
					// downloadWiki is set before the size query, so it stays true even when -1 is
					// returned.
					downloadWiki = true;
					missing += MapProvider.getInstance().getDownloadWikiFileSize(MapProvider.getInstance().getCityAvailableMap());
				} catch (NotAvailableException e) {
					Logger.e("LaunchActivity.checkMultiMapAssets",e);
					return -1;
				}
			}
		} catch (Exception e) {
			Logger.e("LaunchActivity.getMultiMapAssetsMissing",e);
			// Returning 0 here makes launchSingleMapAssetsMissingDialog open the map activity
			// directly, as if nothing were missing.
			return 0;
		}
		
		return missing;		
	}

	
	
	private void launchSingleMapAssetsMissingDialog(Long result) {
		// Negative means a size query failed, positive means bytes to fetch, and zero means
		// nothing is missing.
		if (result < 0) {
			showDownloadErrorAndQuit();
		} else if (result > 0) {
			// Integer division rounds down; for example, 15,728,640 bytes shows "15 MB", and
			// anything under 1 MB shows "0 MB".
			String mb = Long.toString(result / (1024*1024)) + " MB";
			String text = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (needsUpdate) {
				text = "Do you want to update the map and download " + mb + " from the Internet?";
			} else {
				text = "Do you want to download " + mb + " from the Internet?";
			}
    		builder.setMessage(text)
    			.setCancelable(false)
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(final DialogInterface dialog, final int id) {
    					try {
    						// The flags come from the fields set by the background size check,
    						// which finished before this dialog was built.
    						downloadSingleMapAssets(downloadBin, downloadWiki);
    					} catch (IOException ioe) {
    						Logger.e("LaunchActivity.checkMultiMapAssets",ioe);
    						dialog.cancel();
    						showDownloadErrorAndQuit();
    					}
    				}
    			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
    					public void onClick(final DialogInterface dialog, final int id) {
    						dialog.cancel();
    						// Declining an update still opens the map that is already on the
    						// device; declining a first download just closes the activity.
    						if (needsUpdate) {
    							CityMaps2GoActivity.startViewMapActivity(LaunchActivity.this, MapProvider.getInstance().getCityMapId());
    							finish();
    						} else {
    							finish();
    						}
    					}
    			});
    		AlertDialog alert = builder.create();
    		alert.show();			
		} else {
			launchCityMaps();
		}	
	}
	
	public void checkMultiMapAssets() {
		// The size check runs on a background thread, and the dialog step runs afterwards on the
		// UI thread.
		new CheckSingleMapAssetAsyncTask().execute();	
	}
	
	private boolean isSingleMapEmbeddedBinMissing() throws IOException {
		
		String city = MapProvider.getInstance().getCityAvailableMap().getFileNamePrefix();
		// The embedded binary is looked for in the assets under citymaps/, named from the map's
		// file name prefix plus ".ulmbin.mp3".
		String assetsPath = "citymaps/" + city + ".ulmbin.mp3";			
		boolean missing = !FileHelper.assetFileExists(assetsPath,getApplicationContext());
		Logger.d("LaunchActivity.isSingleMapEmbeddedBinMissing", "assetsPath:" + assetsPath + ", missing:" + missing);
		return missing;
	}
	
	private boolean isSingleMapEmbeddedWikiMissing() {
		boolean missing = !MapProvider.getInstance().isSingleMapWikiEmbedded();
		Logger.d("LaunchActivity.isSingleMapEmbbedWikiMissing",Boolean.valueOf(missing).toString());
		return missing;		
	}	
	
	protected Properties getMultiMapProperties() throws IOException {
		Properties prop = new Properties();
		prop.load(getApplicationContext().getAssets().open("city.properties"));		
		return prop;
	}
		
	private void downloadSingleMapAssets(boolean dlBin, boolean dlWiki) throws IOException {
		ProgressDialog dialog = FrameworkHelper.getProgressDialog(getResources().getString(R.string.downloading) + "\u2026", LaunchActivity.this);
		AvailableMap map = MapProvider.getInstance().getCityAvailableMap();
		// The task constructor takes the wiki flag before the bin flag, the reverse of this
		// method's parameter order.
		MapDownloadAsyncTask task = new MapDownloadAsyncTask(dialog, this, dlWiki, dlBin);
		task.execute(map);
	}
	
	public void launchCityMaps() {
		Logger.d("LaunchActivity.launchCityMaps");
			
			Intent intent = new Intent(LaunchActivity.this, CityMaps2GoActivity.class);
			startActivity(intent);
			// Finishing removes this launcher from the back stack, so Back from the map does not
			// return to it.
			finish();
		
	}
	
	public void showDownloadErrorAndQuit() {
		NotificationHelper.showErrorAndFinish("Download failed. Please try again later.", this);
	}
	
	private void checkUserConsent() {
		Logger.d("AppLaunchActivity.checkUserConsent");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		int iUserConfirmed = prefs.getInt(PREF_USERCONSENT,PREF_VALUE_UNDEF);
		Logger.d("AppLaunchActivity.checkUserConsent","stored consent is:" + iUserConfirmed);
		if (iUserConfirmed == LaunchActivity.PREF_VALUE_UNDEF || iUserConfirmed == LaunchActivity.PREF_VALUE_YES) {
			FrameworkHelper.enableUserTracking(getApplicationContext());
		} else {
			FrameworkHelper.disableUserTracking(getApplicationContext());
		}
	}
	
	private class CheckSingleMapAssetAsyncTask extends AsyncTask<Object, Object, Long>{
		
		@Override
		protected Long doInBackground(Object... args) {
			// Runs off the UI thread; getSingleMapAssetsSize does the disk and size lookups for
			// each file.
			return getSingleMapAssetsSize();
		}
		
		@Override
		protected void onPostExecute(Long result) {
			launchSingleMapAssetsMissingDialog(result);
		}
		
	}	
	
	private class LoadPromotionAsyncTask extends AsyncTask<Object, Object, Object>{
		
		@Override
		protected Object doInBackground(Object... args) {	
			Logger.v("LaunchActivity.LoadPromotionAsyncTask","start");
					HttpClient c = new DefaultHttpClient();
					HttpGet get = new HttpGet(CONF_URL_PROMOTION);
					HttpResponse resp;
					try {
						resp = c.execute(get);
						// The body is decoded as UTF-8. An empty body leaves any earlier promoJson
						// value in place.
						String result = EntityUtils.toString(resp.getEntity(), "utf-8");
						if (StringHelper.isEmpty(result)) {
							Logger.d("LoadPromotionAsyncTask","no json");
						} else {
							Logger.d("LoadPromotionAsnycTask","storing json to preference");
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
								.putString("promoJson", result)
								.commit();
							Logger.d("LoadPromotionAsnycTask", "done");							
						}
					} catch (IOException ioe) {
						// Network failures are logged as warnings and other exceptions as errors;
						// the task returns null in every case.
						Logger.w("Could not load promotion, probably offline");
					} catch (Exception e) {
						Logger.e("LoadPromotionAsyncTask",e);
					}
			
				return null;
		}
	}
}
