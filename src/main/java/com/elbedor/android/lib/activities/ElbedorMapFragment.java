/*
 * Hosts a map view and drives it: it finds or rebuilds the map view on demand, centres it on a
 * downloaded map or a point of interest, keeps a pins overlay of POIs and bookmarks, and can show
 * and follow the device position. onActivityCreated adds the pins overlay and creates the location
 * manager, listener and paints. setLocationMode relies on that setup, since it builds the position
 * overlays from those paints and registers that listener. onResume reads the launching intent's
 * action to decide what to show, restarts location updates and may show a promotion or no-maps
 * dialog; onPause stops updates and stores the map state. The listener, getRecentLastFix and
 * getListPoiIntent share lastLocation as the best fix so far.
 */
package com.elbedor.android.lib.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.views.PinsOverlay;
import com.elbedor.android.lib.views.ElbedorMapView;
import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.Map;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewMode;
import org.mapsforge.android.maps.overlay.ArrayCircleOverlay;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayCircle;
import org.mapsforge.android.maps.overlay.OverlayItem;

@SuppressWarnings("deprecation")
public class ElbedorMapFragment extends MapActivity implements ElbedorMapView.OnZoomListener {
	public static final int REQUEST_SELECTPOI = 1;
	
	/*
	 * Mapview configurables
	 */
	private static int CONF_SIZE_MEMORYCARDCACHE = 300;
	/**
	 * Both cache settings are applied only when getMapView builds a new map view, so changing them
	 * has no effect on a view already in the layout.
	 */
	private static boolean CONF_BOOL_MEMORYCARDCACHE = true;
	
	public static final String TRACK_SHOWMAP = "/map/";

	/*
	 * Zoom level settings
	 */
	private static final byte ZOOMLEVEL_LOCATIONFOUND = 18;
	/**
	 * setDefaultZoomLevel applies these bounds (12 to 18) on creation and on every resume, and
	 * setMinMaxZoomLevel then replaces them with the bounds stored for the map actually shown.
	 */
	private static final byte ZOOMLEVEL_MAX = 18;
	private static final byte ZOOMLEVEL_MIN = 12;
	
	/*
	 * Location update criteria
	 */
	private static final long CONF_SECS_MAX_LASTFIX_AGE		= 600; // 600=10 min
	/**
	 * Passed as minimum time (5000 ms) and minimum distance (10 m) to every requestLocationUpdates
	 * call in startLocationListener.
	 */
	private static final int  CONF_MS_LOCATIONUPDATECRITERIA 	= 5000;
	private static final int  CONF_METERS_LOCATIONUPDATECRITERIA= 10;		
	
	/*
	 * Location display modes
	 */
	public static enum LocationMode {
		/**
		 * DISABLED removes the position overlays, SHOW draws the position, and CENTER and
		 * CENTERDIRECTION also recentre the map on each accepted fix; the shown code treats those
		 * two alike except that only CENTER is downgraded by stopCenterLocationMode and jumps to
		 * the last known fix.
		 */
		DISABLED,
		SHOW,
		CENTER,
		CENTERDIRECTION,
	}
	
	/*
	 * private members
	 */
	private Location lastLocation;
	/**
	 * Starts DISABLED, so no position overlay exists and no listener is registered until
	 * setLocationMode enables it.
	 */
	private LocationMode locationMode = LocationMode.DISABLED;
	/**
	 * Cleared at the end of the first onResume, so promotions are only considered on the first
	 * resume of this instance.
	 */
	private boolean freshStart = true;
	/**
	 * Keeps the no-maps dialog to at most one showing per instance.
	 */
	private boolean noMapsHintShown = false;

	/*
	 * Location
	 */
	ArrayCircleOverlay circleOverlay;
	/**
	 * Created in setLocationMode when leaving DISABLED and set to null in removeLocationOverlay;
	 * repaintOverlay dereferences them, so it may only run while the mode is enabled.
	 */
	OverlayCircle overlayCircle;
	ArrayItemizedOverlay locationOverlay;
	OverlayItem overlayItem;
	
	/**
	 * Built once in prepareLocation: a translucent blue fill (alpha 48) for the accuracy circle
	 * and a 2 px blue outline (alpha 128).
	 */
	private Paint circleOverlayFill;
	private Paint circleOverlayOutline;
	
	/**
	 * One listener instance is registered with every provider used, so the single removeUpdates in
	 * stopLocationListener unregisters all of them.
	 */
	LocationManager locationManager;
	MyLocationListener locationListener;
	
	@Override
	public void onStart() {
		super.onStart();
		
		Logger.trackFragmentStart(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d("ElbedorMapFragment.onConfigurationChanged");
		// Forces a redraw of the map and the pins after a configuration change; pinsOverlay is
		// null until setupPoiOverlay has run.
		getMapView().invalidate();
		if (pinsOverlay != null) {
			pinsOverlay.requestRedraw();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Reuses a map fragment view already present in the activity layout, otherwise inflates
    	// one; attachToRoot is false because the returned view is attached by the caller.
    	View v = getActivity().findViewById(R.id.fragment_viewmap);
    	if (v == null) {
    		// create main view
    		v = inflater.inflate(R.layout.viewmap, container, false);
    	}
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The pins overlay is set up first, which also creates the map view through getMapView if
		// the layout lacks one, before the location objects are prepared.
		super.onActivityCreated(savedInstanceState);

		// create and add the poi overlay
		setupPoiOverlay();
		
		// prepare location fixes
		prepareLocation();		
	}

	
	/**
	 * True only when the map view's centre lies in a map with a positive id; no map or an id of
	 * zero or below gives false.
	 */
	public boolean hasMapInCenter() {
    	boolean mapLoaded = false;
    	Map map = getMapView().getCenterMap();
    	if (map != null && map.getId() > 0) {
    		mapLoaded = true;
    	}
    	return mapLoaded;
	}
	
	
	/*
	 * Map and overlay setup
	 */
	private PinsOverlay pinsOverlay;
	
	public void setupPoiOverlay() {
		ElbedorMapView mapView = getMapView();
		
		// The marker's bounds are centred on its anchor point before the overlay is built, and the
		// resulting bounds are logged.
		Drawable defaultMarker = getResources().getDrawable(R.drawable.mapmarkerfoundmapentry);
		if (defaultMarker != null) {
			ItemizedOverlay.boundCenter(defaultMarker);
			Logger.d("setupPoiOverlay", "defaultMarker bounds:" + defaultMarker.getBounds());
		}
		// The host activity is cast to the concrete activity type the overlay requires, so hosting
		// this class elsewhere fails with a ClassCastException here.
		pinsOverlay= new PinsOverlay((CityMaps2GoActivity) getActivity(), defaultMarker);
		pinsOverlay.init();
		mapView.getOverlays().add(pinsOverlay);
		
		// Registering this class as zoom listener lets onChangedZoomLevel redraw the POI pins from
		// poiOverlayBundle after every zoom change.
		mapView.setOnZoomListener(this);
	}

	/**
	 * Creates and sets the mapview, if not existing.
	 * @return a valid ElbedorMapView instance.
	 */
	public ElbedorMapView getMapView() {
		// The map view is looked up in the activity layout on every call and rebuilt whenever the
		// slot holds something other than an ElbedorMapView.
		View old = getActivity().findViewById(R.id.view_map_map);
		ElbedorMapView mapView;

		if (!(old instanceof ElbedorMapView)) {
			Logger.d("ElbedorMapFragment.getMapView",	"new mapview instance required, creating it.");
			
			ViewGroup root = (ViewGroup) getActivity().findViewById(R.id.view_map_root);

			root.removeView(old);
	    	// The new view takes the placeholder's id, so later lookups find an ElbedorMapView and
	    	// return it without rebuilding.
	    	mapView = new ElbedorMapView(this, MapViewMode.ELBEDOR_TILE_RENDERER);

	    	mapView.setId(R.id.view_map_map);
	    	mapView.setClickable(true);
	        mapView.setBuiltInZoomControls(true);
	        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        mapView.setMemoryCardCachePersistence(CONF_BOOL_MEMORYCARDCACHE);
	        mapView.setMemoryCardCacheSize(CONF_SIZE_MEMORYCARDCACHE);
	        
	        mapView.setScaleBar(true);
	        // Default zoom bounds are set before the view is attached; showMap and focusPoi narrow
	        // them later.
	        this.setDefaultZoomLevel(mapView);
	        root.addView(mapView);
		} else {
			mapView = (ElbedorMapView) old;
		}
        return mapView;
	}

	/**
	 * Resets the zoom range to the fixed 12 to 18 used when no map-specific range applies yet.
	 */
	private void setDefaultZoomLevel(MapView mapView) {
		mapView.setZoomMax(ZOOMLEVEL_MAX);
        mapView.setZoomMin(ZOOMLEVEL_MIN);
	}
	
	/**
	 * shows a map on the mapview
	 * 
	 * @param mapId the map to show
	 */
	public void showMap(int mapId) {
		// A mapId of 0 skips the database check and goes straight to getDownloadedMap; a non-zero
		// id without a database only shows an error. Otherwise the view is centred on the map's
		// last stored position and zoom, then limited to that map's zoom range. Any exception is
		// logged and swallowed, leaving the view unchanged from that point.
		ElbedorMapView mapView = getMapView();
		
		try {
			Logger.v("ElbedorMapFragment.showMap", "showing map " + mapId);
			if (mapId != 0 && !MapProvider.getInstance().existsDownloadedMapDb(mapId)) {
				Logger.e("ElbedorMapFragment.showMap", "db not existing for map:" + mapId);
				NotificationHelper.showError(R.string.error_map_not_available, getActivity());
			} else {
				DownloadedMap map = MapProvider.getInstance().getDownloadedMap(mapId);
				Logger.d("UlmnMapActivity.showMap", "centering " + map.last_lat + "/" + map.last_long + " zoomlevel " + map.last_zoom);

				mapView.getController().setCenter(new GeoPoint(map.last_lat, map.last_long));
				// The stored zoom is set before the map's own bounds replace the defaults.
				mapView.getController().setZoom((byte) map.last_zoom);
				setMinMaxZoomLevel(map, mapView);

				Logger.track("log", "showMap", map.getName(), map.getId());
			}
		} catch (Exception ex) {
			Logger.e("showMap", ex);
		}
	}

	

	/*
	 * Communication with peer activies
	 * 	- center POI
	 * 	- get POI
	 * 	- get map
	 */
	public Intent getListPoiIntent() {
		// In multi-map mode the map is whatever lies at the view's centre; otherwise it is the
		// single city map.
		Map map;
		
		if (MapProvider.getInstance().isMultiMapMode()) {
			map = getMapView().getCenterMap();
		} else {
			map = MapProvider.getInstance().getCityMap();
		}
		
		// getRecentLastFix also updates lastLocation and returns null for fixes older than 600 s.
		// With a recent fix the intent carries its coordinates and showDist true; without one it
		// carries the map centre and showDist false, so the list does not show distances.
		Location loc = getRecentLastFix();

		Intent intent = new Intent();
		intent.setAction("com.elbedor.listpois");
		intent.putExtra("mapId", map.getId());
		double latitude, longitude;
		boolean showdist;
		if (getRecentLastFix() != null) {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
			showdist = true;
		} else {
			latitude = getMapView().getMapCenter().getLatitude();
			longitude = getMapView().getMapCenter().getLongitude();
			showdist = false;
		}
		intent.putExtra("lat", latitude);
		intent.putExtra("long", longitude);
		intent.putExtra("showDist", showdist);

		return intent;
	}

	/**
	 * focuses on the POI given by the intent extras.
	 * 
	 * @param intent: The extras to read: long poiid, integer mapId, long addressid.
	 */
	public void focusPoi(Intent intent) {
		// Missing extras default to 0; an addressid of 0 means the POI's own point is used.
		if (intent != null && intent.getExtras() != null) {
			Bundle data = intent.getExtras();
			long id = data.getLong("poiid", 0);
			int mapId = data.getInt("mapId", 0);
			long addressId = data.getLong("addressid", 0);
			
			Logger.d("ElbedorMapFragment.focusPoi", "center poi:" + id + " on map:" + mapId);
			
			focusPoi(id, mapId, addressId);
		} else {
			Logger.e("ElbedorMapFragment.onResult", "intent or extras was null");
		}
	}
	
	/**
	 * Displays the mark and centers on the given poi.
	 * 
	 * @param poiId
	 * @param map
	 * @param addressId
	 */
	public void focusPoi(long poiId, int map, long addressId) {
		try {
			// The address is only looked up for positive ids. The pin is added, the view is
			// centred on the address point if one was found, else on the POI, zoomed to 18 and
			// then limited to that map's zoom range; a NotAvailableException shows a generic error
			// instead.
			Poi poi = PoiProvider.getInstance().getPoi(map, poiId);
			AddressLocation address = null;
			if (addressId > 0) {
				address = PoiProvider.getInstance().getAddress(map, poi, addressId);
			}

			pinsOverlay.addPoiMark(poi, address);
			getMapView().getController().setCenter(address == null ? poi.getPoint() : address.getPoint());
			getMapView().getController().setZoom(18);
			setMinMaxZoomLevel(MapProvider.getInstance().getDownloadedMap(map), getMapView());
		} catch (NotAvailableException e) {
			Logger.e("ElbedorMapFragment.onActivityResult", e);
			NotificationHelper.showError(null, getActivity());
		}
	}

	
	/**
	 * The map's stored min and max zoom are narrowed to byte, the type the map view takes.
	 */
	private void setMinMaxZoomLevel(DownloadedMap map, MapView mapView) {
		Logger.v("ElbedorMapFragment.setMinMaxZoomLevel", "map:" + map.getId());
		mapView.setZoomMax((byte) map.max_zoom);
		mapView.setZoomMin((byte) map.min_zoom);
	}
	
	
	/*
	 * Lifecycle handler
	 */
	private void prepareLocation() {
		// Only creates the manager, listener and paints; no updates are requested until
		// setLocationMode or onResume starts the listener.
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
		
		// define two paints for the overlay.
		circleOverlayFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleOverlayFill.setStyle(Paint.Style.FILL);
		circleOverlayFill.setColor(Color.BLUE);
		circleOverlayFill.setAlpha(48);
	
		circleOverlayOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleOverlayOutline.setStyle(Paint.Style.STROKE);
		circleOverlayOutline.setColor(Color.BLUE);
		circleOverlayOutline.setAlpha(128);
		circleOverlayOutline.setStrokeWidth(2);
	}
	
	@Override
	public void onStop() {
		// persist disk map cache
		getMapView().elbedorPersistCache();
		
		// The disk cache is persisted before the superclass stops the activity.
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.v("ElbedorMapFragment.onDestroy");
		
		if (pinsOverlay != null) {
			pinsOverlay.onDestroy();
		}
		
		// Updates are removed regardless of mode, so no listener outlives the instance.
		stopLocationListener();
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Logger.v("ElbedorMapFragment.onPause");
		
		// Updates are only stopped when the mode is enabled; onResume restarts them under the same
		// condition, so the mode itself survives a pause.
		if (locationMode != LocationMode.DISABLED) {
			stopLocationListener();
		}

		try {
			try {
				Logger.d("ElbedorMapFragment.onPause", "storing map state");
				// Stores centre map id, zoom and centre coordinates. When no map is at the centre,
				// getCenterMap() yields null, the resulting NullPointerException is caught and
				// nothing is stored.
				MapProvider.getInstance().storeMapState(getMapView().getCenterMap().getId(), getMapView().getZoomLevel(), getMapView().getMapCenter().getLatitude(), getMapView().getMapCenter().getLongitude());
			} catch (NullPointerException els) {
				Logger.d("ElbedorMapFragment.onPause", "don't store map state");
			}
		} catch (NotAvailableException ex) {
			Logger.e("ElbedorMapFragment.onPause", ex);
		}
		super.onPause();
	}
	
	
	@Override
	public void onResume() {
		Logger.v("ElbedorMapFragment.onResume");
		
		// handle outdated cache
		if (MapProvider.getInstance().mapViewCacheOutdated) {
			Logger.d("ElbedorMapFragment.onResume", "map cache is outdated, purging.");
			// The purge runs once per outdated flag, because the flag is reset right after.
			getMapView().elbedorPurgeMemoryCardCache();
			MapProvider.getInstance().mapViewCacheOutdated = false;
		}
		boolean noMapsHintApplicable = false;
		// Zoom bounds are reset on every resume; the branches below narrow them to the map being
		// shown.
		setDefaultZoomLevel(getMapView());
		
		Intent intent = getActivity().getIntent();

		// The action is rewritten after handling so the intent is not replayed. Example: a
		// focuspoi intent focuses the POI and becomes viewmap; the next resume takes the viewmap
		// branch, shows the map and becomes ACTION_VIEW; later resumes fall through to the default
		// branch.
		if ("com.elbedor.focuspoi".equals(intent.getAction())
			|| ("com.elbedor.viewwiki".equals(intent.getAction()) && intent.hasExtra("poiid"))) {
			// Leaving CENTER mode first keeps the next location fix from pulling the view away
			// from the focused target.
			stopCenterLocationMode();
			focusPoi(intent);
			intent.setAction("com.elbedor.viewmap");
		} else if ("com.elbedor.viewmap".equals(intent.getAction())) {
			// focus on map, take care that a preset action doesn't end in an endless loop!
			stopCenterLocationMode();
			// A missing mapId reads as 0; it is logged as invalid but showMap still runs with it.
			int mapId= intent.getIntExtra("mapId", 0);
			if (mapId <= 0) {
				Logger.e("ElbedorMapFragment.onResume", "invalid mapId in intent");
			}
			showMap(mapId);
			if (intent.getExtras() != null) {
				intent.getExtras().remove("mapId");
			}
			// ACTION_VIEW makes the next resume take the default branch instead of showing this
			// map again.
			intent.setAction(Intent.ACTION_VIEW);
			
		} else { 
			// If the view is already centred on a map only its zoom range is restored. Otherwise
			// multi-map mode shows the first downloaded map or, with none, flags the no-maps hint;
			// single-map mode shows the city map.
			Map centerMap = getMapView().getCenterMap(); 
			Logger.d("ElbedorMapFragment.onResume", "centerMap:" + centerMap);
			if (centerMap == null) {
				if (MapProvider.getInstance().isMultiMapMode()) {
					if (MapProvider.getInstance().hasDownloadedMaps()) {
						try {
							showMap(MapProvider.getInstance().getFirstDownloadedMap().getId());
						} catch (NotAvailableException ex) {
							Logger.e("ElbedorMapActivty.onResume", ex);
						}
					} else {
						noMapsHintApplicable = true;
					}			
				} else {
					showMap(MapProvider.getInstance().getCityMapId());
				}
			} else {
				try {
					Logger.d("ElbedorMapFragment.onResume", "mapview was centered in map:" + centerMap.getId());
					setMinMaxZoomLevel(MapProvider.getInstance().getDownloadedMap(centerMap.getId()), getMapView());
				} catch (NotAvailableException ex) {
					Logger.e("ElbedorMapFragment.onResume", ex);
				}
			}
		}
		
		// Restarts updates stopped in onPause, keeping the mode the user chose.
		if (locationMode != LocationMode.DISABLED) {
			startLocationListener();
		}
		
		// Pins are only drawn once the view has a width, so this is skipped while the view is not
		// yet laid out.
		if (getMapView().getWidth() > 0) {
			drawPinsOverlay();
		}
		
		
		// showing last minute promotions
		boolean promoApplied = showPromotion(
				freshStart && PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("appstarts", 1) == 1,
				MapProvider.getInstance().hasPlusPackage());
		
		// The hint appears only when no promotion dialog was shown, it has not appeared before,
		// and multi-map mode has no downloaded maps. It cannot be cancelled; OK opens the list of
		// all maps.
		if (!promoApplied && !noMapsHintShown && noMapsHintApplicable) { 
			Logger.d("CityMaps2Go.onResume", "no downloaded maps, show alert");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.nomaps_hint)
				   .setCancelable(false)
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   		public void onClick(DialogInterface dialog, int id) {
					   			Logger.d("CityMaps2Go.onResume", "cancel popup, show downloadlist");
					   			dialog.cancel();
					   			CityMaps2GoActivity.startAllMapsActivity(getActivity());
					   		}
					   });
			AlertDialog alert = builder.create();
			alert.show();
			
			noMapsHintShown = true;
		}

		// freshStart is cleared only after the whole resume, so the promotion check above still
		// sees the first-resume value.
		super.onResume();
		freshStart = false;
	}

	/**
	 * Any Throwable from the package lookup, not only a missing package, counts as not installed.
	 */
	private boolean isAppInstalled(String packagename) { 
		boolean isinstalled = true;
		try { 
			this.getActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES); 
		} catch(Throwable e) { 
			isinstalled = false; 
		} 
		return isinstalled; 
	}
	
	private void showTellAfriendDialog(int message, final Runnable actionOnCancel) {
		showTellAfriendDialog(getString(message), actionOnCancel);
	}

	/**
	 * The negative button runs actionOnCancel; the positive button builds an email send intent
	 * with a subject and a formatted body and opens a chooser only when at least one activity can
	 * handle it, otherwise it does nothing. actionOnCancel runs on the negative button only.
	 */
	private void showTellAfriendDialog(String message, final Runnable actionOnCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
			   .setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
				   		public void onClick(DialogInterface dialog, int id) {
				   			dialog.dismiss();
				   			actionOnCancel.run();
				   		}
				   })
			   .setPositiveButton(R.string.tellafriend_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
	                    Intent intent = new Intent(Intent.ACTION_SEND);
	                    intent.setType("message/rfc822");
	                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tellafriend_email_subject));
	                    String text = String.format(getString(R.string.tellafriend_email_body), "http://res.example/forward.html");
	                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	                    PackageManager pm = getActivity().getPackageManager();
	                    List<ResolveInfo> emailApps = pm.queryIntentActivities(intent, 0);
	                    if (emailApps.size() > 0) {
	                    	startActivity(Intent.createChooser(intent, ElbedorMapFragment.this.getString(R.string.tellafriend_button)));
	                    }
					}
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns true when it showed a dialog, and only acts on a fresh start without the plus
	 * package. The first block grants "pro" during a fixed period and ends in the tell-a-friend
	 * dialog; the second raises the maximum map count by 5 when a given app is installed or a SIM
	 * promotion message exists. Example: a maximum of 3 becomes 8.
	 */
	private boolean showPromotion(boolean freshStart, boolean hasPlus) {
		// Created with no arguments, this holds the current time, which every period check
		// compares against.
		GregorianCalendar newyear2014start = new GregorianCalendar();
		TimeZone tz = TimeZone.getTimeZone("Europe/Vienna");
		
		if (freshStart && !hasPlus) {    // promotions only for FREE app
			// define special promotion periods
			GregorianCalendar newyearhaiertransferstart = new GregorianCalendar(tz);
			// clear() zeroes every field, including milliseconds, so the later set() calls give
			// exact instants in the chosen time zone.
			newyearhaiertransferstart.clear();
			GregorianCalendar newyearhaiertransferend = new GregorianCalendar(tz);
			newyearhaiertransferend.clear();
			GregorianCalendar newyearappturbostart = new GregorianCalendar(tz);
			newyearappturbostart.clear();
			GregorianCalendar newyearappturboend = new GregorianCalendar(tz);
			newyearappturboend.clear();
			GregorianCalendar tmobile201311start= new GregorianCalendar(tz);
			tmobile201311start.clear();
			GregorianCalendar tmobile201311end= new GregorianCalendar(tz);
			tmobile201311end.clear();

			newyearhaiertransferstart.set(2013, 11, 11, 17, 0, 0);
			newyearappturbostart.set(2013, 11, 11, 17, 0, 0);
			tmobile201311start.set(2013, 11, 12, 8, 0, 0);
			
			newyearappturboend.set(2013, 11, 13, 19, 0, 0);
			tmobile201311end.set(2013, 11, 15, 23, 0, 0);
			newyearhaiertransferend.set(2013, 11, 15, 23, 0, 0);

			// after and before are strict, so the exact start and end instants fall outside the
			// period.
			if (newyear2014start.after(newyearhaiertransferstart) && newyear2014start.before(newyearhaiertransferend)) {
				// apply pro
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pro", true).commit();
				int tellAFriendMessage = R.string.tellafriend_dialog_after_unlock_all;

				// follow tmobile promotion, if available and not expired
				String mcc = DeviceHelper.getInstance().getMCC(getActivity());
				String mnc = DeviceHelper.getInstance().getMNC(getActivity());
				// Besides the period, this branch also requires the SIM's network codes to match
				// fixed values read through DeviceHelper.
				if (newyear2014start.after(tmobile201311start) 
						&& newyear2014start.before(tmobile201311end)
						&& "262".equals(mcc) && "01".equals(mnc)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.tmobile201312_redeemed)
						   .setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {
						   		public void onClick(DialogInterface dialog, int id) {
						   			dialog.dismiss();
						   			
						   			showTellAfriendDialog(tellAFriendMessage, new Runnable() {
										public void run() {
											CityMaps2GoActivity.startAllMapsActivity(getActivity());
										}
							   		});
						   		}
						   });
					builder.create().show();
				// follow appturbo promotion, if available and not expired
				} else 	if (newyear2014start.after(newyearappturbostart) && newyear2014start.before(newyearappturboend)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.appturbo201312_redeemed)
						   .setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {
						   		public void onClick(DialogInterface dialog, int id) {
						   			dialog.dismiss();
						   			
						   			showTellAfriendDialog(tellAFriendMessage, new Runnable() {
										public void run() {
											CityMaps2GoActivity.startAllMapsActivity(getActivity());
										}
							   		});
						   		}
						   });
					builder.create().show();
				} else {
					showTellAfriendDialog(tellAFriendMessage, new Runnable() {
						public void run() {
				   			CityMaps2GoActivity.startAllMapsActivity(getActivity());
						}
					});
				}
				// Returns true for each of the three dialog paths inside the granted period.
				return true;
			}
		} 
		
		if (freshStart && !hasPlus) { // promotions only for FREE app
			if (isAppInstalled("com.imediapp.appgratisv3")) {
				// increase max maps
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.appgratis_welcomefunnel_promo_redeemed)
					   .setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {
					   		public void onClick(DialogInterface dialog, int id) {
					   			dialog.cancel();	
					   			CityMaps2GoActivity.startAllMapsActivity(getActivity());
					   		}
					   });
				int curmax = MapProvider.getInstance().getMaxMapCountPreference();
				// The increase is written immediately, before the dialog is shown, and is applied
				// again on every qualifying fresh start.
				int newmax = curmax + 5;
				MapProvider.getInstance().setMaxMapCountPreference(newmax);
				Logger.d("MapProvider.showPromotionMessage", "increased max from:" + curmax + ", to " + newmax);

				builder.create().show();
				return true;
			} else if (freshStart  && !hasPlus) {
				// A null message means no SIM promotion is active and nothing is shown.
				String message = MapProvider.getInstance().getActiveSimPromotionMessage();
				if (message != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(message)
						   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   		public void onClick(DialogInterface dialog, int id) {
						   			dialog.cancel();
						   			CityMaps2GoActivity.startAllMapsActivity(getActivity());
						   		}
						   });
					int curmax = MapProvider.getInstance().getMaxMapCountPreference();
					int newmax = curmax + 5;
					MapProvider.getInstance().setMaxMapCountPreference(newmax);
					Logger.d("MapProvider.showPromotionMessage", "increased max from:" + curmax + ", to " + newmax);

					builder.create().show();
					return true;
				}
			}
		}
		return false;
	}
	
	/*
	 * 	Update overlays
	 */
	public void drawPinsOverlay() { 
		// Flags are read from the activity intent; both displays need a map at the centre. The
		// listpois bundle is kept in poiOverlayBundle so zoom changes redraw the same POIs.
		Intent intent = getActivity().getIntent();

		if (intent.getBooleanExtra("listpois", false) && getMapView() != null && getMapView().getCenterMap() != null) {
			Bundle bundle = intent.getExtras();
			poiOverlayBundle = bundle;
			pinsOverlay.showPoiOverlay(bundle);
		}
		if (intent.getBooleanExtra("showbookmarks", false) && getMapView() != null && getMapView().getCenterMap() != null) {
			pinsOverlay.showBookmarks();
		}
	}
	
	public void clearPinsOverlay() {
		Logger.v("ElbedorMapFragment.clearPinsOverlay");
		// Resetting the flag and the bundle stops drawPinsOverlay and onChangedZoomLevel from
		// bringing the cleared POIs back.
		getActivity().getIntent().putExtra("listpois", false);
		poiOverlayBundle = null;
		pinsOverlay.clearAll();
		pinsOverlay.reload();
	}
	
	/**
	 * Returns true only when a map lies at the centre and restoring its stored state raised no
	 * NotAvailableException.
	 */
	public boolean restoreState() {
		boolean ret = false;
		Logger.v("ElbedorMapFragment.restoreState");
		try {
			ElbedorMapView mapView = getMapView();
			if (mapView != null) {
				Map thismap = getMapView().getCenterMap();
				if (thismap != null) {
					MapProvider.getInstance().restoreMapState(thismap.getId(), getMapView().getController());
					ret = true;
				}
			}
		} catch (NotAvailableException e) {
			Logger.e("ElbedorMapFragment.restoreState", e);
		}
		return ret;
	}
	
	/*
	 * Location updates handling
	 */
	private class MyLocationListener implements LocationListener {
		/**
		 * Set by setLocationMode when location is switched on; the next accepted fix zooms to 18
		 * and centres once, even in SHOW mode, then the flag clears.
		 */
		private boolean centerAtFirstFix = false;
		
		MyLocationListener() {
		}
				
		@Override
		public void onLocationChanged(Location location) {
			Logger.v("MyLocationListener.onLocationChanged", "acc:" + location.getAccuracy() + " m, time:" + ((int) (location.getTime() / 1000)) + " s, prov:" + location.getProvider());
			String diff = "none";
			if (lastLocation == null) {
				lastLocation = location;
			}
			// lastLocation is seeded with the first fix before locking, so the monitor is never
			// null; that first fix is used without comparing it with itself.
			synchronized(lastLocation) {
				if (lastLocation != null) {
					// Only feeds the log. Example: a fix 30 s newer with accuracy 5 m against 20 m
					// gives "time:30 s, acc:-15.0 m".
					diff = "time:" + ((int) ((location.getTime() - lastLocation.getTime()) / 1000)) +" s, acc:" + (location.getAccuracy() - lastLocation.getAccuracy()) + " m";
				}


				// The first fix is accepted by identity; later fixes must win
				// FrameworkHelper.isBetterLocation, and rejected ones return before any repaint or
				// centring.
				if (lastLocation == location || FrameworkHelper.isBetterLocation(location, lastLocation)) {
					Logger.d("MyLocationListener.onLocationChanged", "USING new fix, delta " + diff);
					lastLocation = location;
				} else {
					Logger.d("MyLocationListener.onLocationChanged", "IGNORING new fix, delta " + diff);
					return;		// leave here
				}
			}
			// With the mode DISABLED the accepted fix is stored in lastLocation but nothing is
			// drawn.
			if (locationMode != LocationMode.DISABLED) {
				repaintOverlay(location);
				
				if (centerAtFirstFix || locationMode == LocationMode.CENTER || locationMode == LocationMode.CENTERDIRECTION) {
					if (centerAtFirstFix) {
						// The zoom is applied before centring so the first fix is shown at the
						// location zoom.
						getMapView().getController().setZoom(ZOOMLEVEL_LOCATIONFOUND);
						centerAtFirstFix = false;
					}
					centerScreen(location);
				}
			}
		}
		
		/**
		 * In single-map mode a point outside the city map's boundary, tested with longitude as x
		 * and latitude as y in microdegrees, shows an error and switches location off, which
		 * removes the overlays and stops updates; multi-map mode centres without a check.
		 */
		public void centerScreen(Location location) {
			GeoPoint p = new GeoPoint(location.getLatitude(), location.getLongitude());
			
			if (!MapProvider.getInstance().isMultiMapMode()) {
				Logger.v("ElbedorMapFragment.centerScreen", "boundary:" + MapProvider.getInstance().getCityMap().getBoundary());
				Logger.v("ElbedorMapFragment.centerScreen", "location-x:" + p.getLongitudeE6() + ", location-y:" + p.getLatitudeE6() );
	
				if (!MapProvider.getInstance().getCityMap().getBoundary().contains(p.getLongitudeE6(), p.getLatitudeE6())) {
					Logger.d("ElbedorMapFragment.centerScreen", "aborting, location not in citymap");
					NotificationHelper.showError(R.string.error_location_not_in_map, getActivity());
					setLocationMode(LocationMode.DISABLED, false);
					return;	
				}
			}
			
			getMapView().getController().setCenter(p);
		}
		
		/**
		 * The fix's accuracy in metres becomes the circle radius, and the marker moves to the same
		 * point.
		 */
		public void repaintOverlay(Location location) {
			Logger.v("ElbedorMapFragment.repaintOverlay", "location time:" + location.getTime());
			
			GeoPoint p = new GeoPoint(location.getLatitude(), location.getLongitude());
			
			overlayCircle.setCircleData(p, location.getAccuracy());
			overlayItem.setPoint(p);
			circleOverlay.requestRedraw();
			locationOverlay.requestRedraw();
		}

		/**
		 * Provider state changes are ignored; a provider that stops reporting simply sends no more
		 * fixes.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		public void setCenterAtFirstFix() {
			this.centerAtFirstFix = true;
		}
	};

	/**
	 * Registers the one listener with the network and GPS providers when present, plus the best
	 * enabled fine-accuracy provider if it is a third one. Returns false, with a toast, only when
	 * no enabled provider matches the criteria; the network and GPS registrations stay in place in
	 * that case.
	 */
	private boolean startLocationListener() {
		Logger.v("ElbedorMapFragment.startLocationListener");
		boolean ok = true;

		LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		if (networkProvider != null) {
			Logger.d("ElbedorMapActicity.startLocationListener", "enabling network location listener");	
			locationManager.requestLocationUpdates(networkProvider.getName(), CONF_MS_LOCATIONUPDATECRITERIA, CONF_METERS_LOCATIONUPDATECRITERIA, locationListener);
		} else {
			Logger.d("ElbedorMapFragment.startLocationListener", "network listener unavailable");	
		}
		if (gpsProvider != null) {
			Logger.d("ElbedorMapActicity.startLocationListener", "enabling gsps location listener");	
			locationManager.requestLocationUpdates(gpsProvider.getName(), CONF_MS_LOCATIONUPDATECRITERIA, CONF_METERS_LOCATIONUPDATECRITERIA, locationListener);
		} else {
			Logger.d("ElbedorMapFragment.startLocationListener", "gps listener unavailable");	
		}

		String provider;
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		provider = locationManager.getBestProvider(criteria, true);		
		Logger.d("ElbedorMapActicity.startLocationListener", "best provider:" + provider);
		if (provider != null && !LocationManager.NETWORK_PROVIDER.equals(provider) && !LocationManager.GPS_PROVIDER.equals(provider)) {
			Logger.d("startLocationListener", "enabling best:" + provider + " location listener");	
			locationManager.requestLocationUpdates(provider, CONF_MS_LOCATIONUPDATECRITERIA, CONF_METERS_LOCATIONUPDATECRITERIA, locationListener);
		}
		if (provider == null) {
			Toast.makeText(getActivity(), com.elbedor.android.lib.R.string.location_unavailable, 2000).show();
			ok = false;
		}
		return ok;
	}
	
	private void stopLocationListener() {
		Logger.v("ElbedorMapFragment.stopLocationListener");
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Stops updates and detaches both position overlays; nulling them means setLocationMode builds
	 * fresh ones when location is switched on again.
	 */
	private void removeLocationOverlay() {
		stopLocationListener();

		getMapView().getOverlays().remove(locationOverlay);
		getMapView().getOverlays().remove(circleOverlay);
		locationOverlay = null;
		circleOverlay = null;		
	}
	
	public LocationMode getLocationMode() {
		return locationMode;
	}
	
	/**
	 * Only CENTER is downgraded to SHOW, so the position stays visible but no longer drives the
	 * view; other modes are left as they are.
	 */
	public void stopCenterLocationMode() {
		Logger.v("ElbedorMapFragment.stopCenterLocationMode");
		if (getLocationMode() == LocationMode.CENTER) {
			setLocationMode(LocationMode.SHOW, false);
		}
	}

	/**
	 * The field is set first, so a failed listener start still leaves the mode enabled with
	 * overlays added. Example: DISABLED to CENTER builds both overlays, starts the listener, flags
	 * first-fix centring and jumps to the last known fix; SHOW to CENTER only makes the jump.
	 */
	public void setLocationMode(LocationMode mode, boolean showToast) {
		LocationMode lastMode = locationMode;
		locationMode = mode;

		Logger.v("setLocationMode", "new mode: "+ mode);
		
		if (mode == LocationMode.DISABLED) {
			removeLocationOverlay();
		} else {
			if (lastMode == LocationMode.DISABLED) {
				circleOverlay = new ArrayCircleOverlay(circleOverlayFill, circleOverlayOutline);
				overlayCircle= new OverlayCircle();
				circleOverlay.addCircle(overlayCircle);
				// Index 0 and then 1 put the accuracy circle below the position marker, and both
				// below overlays added earlier, such as the pins.
				getMapView().getOverlays().add(0, circleOverlay);
				
				locationOverlay = new ArrayItemizedOverlay(null);
				overlayItem = new OverlayItem();
				Drawable drawableOverlayItem = getResources().getDrawable(R.drawable.my_location);
				
				overlayItem.setMarker(ItemizedOverlay.boundCenter(drawableOverlayItem));
				locationOverlay.addItem(overlayItem);
				getMapView().getOverlays().add(1, locationOverlay);
				
				boolean ok = startLocationListener();
				if (!ok) {
					// Returning here skips first-fix centring and the jump to the last known
					// location.
					return;
				}
				locationListener.setCenterAtFirstFix();
			}

			if (locationMode == LocationMode.CENTER || locationMode == LocationMode.SHOW) {
				boolean found = gotoLastKnownLocation();
				if (!found && showToast) {
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(com.elbedor.android.lib.R.string.waiting_for_location) + "\u2026", 2000).show();
				}
			}
		}
	}
	
	/**
	 * Scans every provider, enabled or not, for the best last known fix, then compares it with
	 * lastLocation: the better one is returned and otherwise lastLocation takes the providers'
	 * best, which may be null. A result older than 600 s is dropped, e.g. an age of 700000 ms
	 * exceeds 600000 ms and gives null, though lastLocation keeps it.
	 */
	private Location getRecentLastFix() {
		Location bestLocation = null;
		List<String> providers = locationManager.getProviders(false);
		
		for (String p : providers) {
			Location l = locationManager.getLastKnownLocation(p);
			if (l != null) {
				if (FrameworkHelper.isBetterLocation(l, bestLocation)) {
					bestLocation = l;
				}
			}
		}

		if (lastLocation != null && FrameworkHelper.isBetterLocation(lastLocation, bestLocation)) {
			Logger.d("ElbedorMapFragment.gotoLastKnownLocation", "lastLocation time:" + lastLocation.getTime() + " was better than recentlastfix");
			bestLocation = lastLocation;
		} else {
			lastLocation = bestLocation;
		}
		
		if (bestLocation != null) {
			long fixtime = bestLocation.getTime();
			long fixage = System.currentTimeMillis() - fixtime;

			Logger.d("ElbedorMapFragment.getRecentLastFix", "time: " + bestLocation.getTime() + ", age:" + fixage + ", acc:" + bestLocation.getAccuracy() + ", provider:" + bestLocation.getProvider());
			
			if (fixage > CONF_SECS_MAX_LASTFIX_AGE * 1000) {
				Logger.d("getRecentLastFix", "last fix was too old: " + fixage);
				bestLocation = null;
			}
		} 


		return bestLocation;
	}
	
	/**
	 * Draws and centres on a recent fix; centerScreen may switch location off if the fix lies
	 * outside the city map.
	 */
	private boolean gotoLastKnownLocation() {
		Location latestFix = getRecentLastFix();
		
		boolean found = false;
		if (latestFix != null) {
			found = true;
			locationListener.repaintOverlay(latestFix);
			locationListener.centerScreen(latestFix);
		} else {
			Logger.d("gotoLastKnownLocation", "no last known location found");
		}
		
		return found;
	}
	
 
	/*
	 * Zoom listener
	 */
	@Override
	public void onChangedZoomLevel(byte zoomLevelDiff, float zoomStart) {
		// Redraws the POI pins for the new zoom from the bundle kept by drawPinsOverlay; nothing
		// happens after clearPinsOverlay.
		Logger.v("ElbedorMapFragment.onChangedZoomLevel", "start:" + zoomStart + ", diff:" + zoomLevelDiff);
		
		if (pinsOverlay != null && poiOverlayBundle != null) {
			pinsOverlay.showPoiOverlay(poiOverlayBundle);
		}
	}
	
	/*
	 * Pins display wrappers 
	 */
	private Bundle poiOverlayBundle;
	
	/**
	 * Delegates to the pins overlay, which exists only after setupPoiOverlay has run.
	 */
	public void clearOverlayBalloons() {
		pinsOverlay.clearOverlayBalloons();
	}
	
	/**
	 * Delegates to the pins overlay, which reports whether a pin for this POI is currently shown.
	 */
	public boolean isPinForPoiVisible(long poiId) {
		return pinsOverlay.isPinForPoiVisible(poiId);
	}

}
