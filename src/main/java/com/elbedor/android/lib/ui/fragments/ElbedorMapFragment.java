/*
 * Shows downloaded maps in a GL map view and ties together location tracking, pin and POI
 * overlays, and a small detail panel for the selected map object. Location intent is held in three
 * flags: whether to locate, whether the camera should follow, and whether a fix has actually
 * locked it. The first two are saved as a 0/1/2 mode and re-applied in onStart. Location fixes
 * from the engine either stop locating, when outside every downloaded map, or pan the camera and
 * draw the accuracy circle. showMap reads the host activity's intent action to choose between
 * focusing an object, a given map or the current map, and then redraws pins. Map taps are resolved
 * to a MapObject through the POI provider or the database and then shown in, or hidden from, the
 * detail panel and pins layer together.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.LocationEngine;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.JNICallback;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PinsLayer;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.lib.ui.views.MapObjectSmallDetailView;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.TouchableItem;
import com.elbedor.android.maprenderergl.exceptions.NotInitializedException;
import com.elbedor.android.maprenderergl.interfaces.LocationLockBrokenListener;
import com.elbedor.android.maprenderergl.interfaces.NewUserPinListener;
import com.elbedor.android.maprenderergl.interfaces.TouchNotifiable;
import com.elbedor.android.maprenderergl.interfaces.TouchableItemTouchListener;
import com.elbedor.android.maprenderergl.interfaces.ZoomListener;
import com.elbedor.android.maprenderergl.views.GLMapView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Receives renderer callbacks (zoom, lock broken, new user pin, item touch), which are registered
 * on mapView in onResume, and location engine callbacks, which are registered in onAttach; it also
 * serves as the OverlayDisplay that the pins layer draws through.
 */
public class ElbedorMapFragment extends UlmFragment implements OverlayDisplay, LocationLockBrokenListener, NewUserPinListener, TouchableItemTouchListener, ZoomListener, TouchNotifiable,
        LocationEngine.LocationStatusChangeListener, LocationEngine.LocationUpdateListener, View.OnClickListener {

    // view
    private ViewGroup rootView;
    /**
     * Most methods check this for null before use, because renderer callbacks and intent handling
     * can run when no view exists.
     */
    private GLMapView mapView;
    private ImageView ivLocationButton;
    private RelativeLayout rlControlElements;

    // location stuff
    private LocationEngine locationEngine;
    /**
     * True while the user wants location updates; onStop keeps it, so onStart can restart the
     * engine, and it is saved as mode 1 or 2.
     */
    private boolean shouldBeLocating = false;
    /**
     * Requested follow mode; it can be true before any fix arrives, which isWaitingForLocationLock
     * reports.
     */
    private boolean shouldBeLocationLocked = false;
    /**
     * Set only when an in-bounds fix arrives while a lock is requested; unlockLocation clears it
     * together with the requested flag.
     */
    private boolean locationLocked = false;
    /**
     * One-shot marker that limits the enable-location dialog to taps on the location button;
     * startLocating resets it on every call.
     */
    private boolean locationButtonClicked = false;

    // POIs, Saves etc.
    private PinsLayer pinsLayer;
    /**
     * Intent extras captured when a POI list is drawn and passed again on each zoom change; set to
     * null by clearPinsOverlay.
     */
    private Bundle poiOverlayBundle;

    // constants etc
    private static final String ACTION_PREFIX = "com.elbedor.";

    /**
     * Read in showMap and onResume; showMap replaces it with ACTION_VIEWMAP once handled, so the
     * focus is done only once.
     */
    public static final String ACTION_FOCUS_MAP_OBJECT = ACTION_PREFIX + "focus_mapobject";
    /**
     * showMap replaces this with Intent.ACTION_VIEW after handling it, so a later call falls
     * through to the current-map branch.
     */
    public static final String ACTION_VIEWMAP = ACTION_PREFIX + "viewmap";

    // locations and zoom
    public static final byte ZOOMLEVEL_LOCATIONFOUND = 18;

    // Extra bundle strings
    public static final String EXTRA_LOCATION_MODE = "locationmode";
    /**
     * Boolean intent extra; when true, drawPinsOverlay shows the most recent search results and
     * onSaveInstanceState keeps the "query" extra.
     */
    public static final String EXTRA_LISTPOIS = "listpois";

    /**
     * One-shot extra: when true the POI overlay is drawn with zoom 0 and accuracy -1, and the
     * extra is then set back to false.
     */
    public static final String EXTRA_LISTPOIS_SHOULD_ZOOMOUT = "listpoisshouldzoomout";

    /**
     * Holds the currently selected MapObject; its selection is saved under
     * EXTRA_SELECTED_MAP_OBJECT and restored in onActivityCreated.
     */
    private MapObjectSmallDetailView smallDetailView;
    public static final String EXTRA_SELECTED_MAP_OBJECT = "extra_selected_map_object";
    /**
     * Fetched lazily by getVibrator on first use.
     */
    private Vibrator vib;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Re-applies the saved location mode; lockLocation calls startLocating itself, so only one of
     * the two calls is needed.
     */
    @Override
    public void onStart() {
        Logger.d("ElbedorMapFragment.onStart");
        super.onStart();

        if (shouldBeLocating) {
            if (shouldBeLocationLocked) {
                lockLocation();
            } else {
                startLocating();
            }
        }
    }

    /**
     * Only the engine is stopped; the flags stay as they are so that onStart can resume the same
     * mode.
     */
    @Override
    public void onStop() {
        Logger.d("ElbedorMapFragment.onStart");
        super.onStop();

        locationEngine.stopLocating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("ElbedorMapFragment.onCreateView", "inflating R.layout.viewmap");

        // The inflated view is kept so the child lookups below and the returned root share one
        // hierarchy.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ulmonmap, container, false);

        mapView = (GLMapView) rootView.findViewById(R.id.view_map_map);
        ivLocationButton = (ImageView) rootView.findViewById(R.id.ivLocationButton);
        // All clicks go to onClick, which tells the views apart by id or identity.
        ivLocationButton.setOnClickListener(this);
        rlControlElements = (RelativeLayout) rootView.findViewById(R.id.rlControlElements);

        smallDetailView = (MapObjectSmallDetailView) rootView.findViewById(R.id.smallDetailView);
        // The detail view and its hide button share one listener; onClick matches the panel by
        // identity and the hide button by R.id.llBtnSave.
        smallDetailView.setOnDetailClickListener(this);
        smallDetailView.setOnHideClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("ElbedorMapFragment.onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // try to restore state from saved bundle
            // locationMode
            int locationModeExtra = savedInstanceState.getInt(EXTRA_LOCATION_MODE, -1);
            // Mode decoding mirrors onSaveInstanceState: for example, 2 sets both flags, so
            // onStart later calls lockLocation, 1 only starts locating, and 0 or a missing key
            // (-1) sets neither.
            if (locationModeExtra >= 1) {
                shouldBeLocating = true;
            }
            if (locationModeExtra >= 2) {
                shouldBeLocationLocked = true;
            }

            // pois (query is saved as an extra in the intent)
            String queryExtra = savedInstanceState.getString("query");
            if (queryExtra != null) {
                // The saved query is written back into the activity intent, where the POI list
                // code reads it.
                getActivity().getIntent().putExtra("query", queryExtra);
            }

            if (savedInstanceState.containsKey(EXTRA_SELECTED_MAP_OBJECT)) {
                MapObject mapObject = savedInstanceState.getParcelable(EXTRA_SELECTED_MAP_OBJECT);
                // Restores the detail panel and the highlighted pin for the object that was
                // selected before recreation.
                showMapObjectInfo(mapObject);
            }

        } else {
            // in case we started regularly, stop locating
            stopLocating();
        }

        // Bottom padding equal to the system inset keeps the control elements clear of a
        // translucent navigation area.
        rlControlElements.setPadding(0, 0, 0, getTintManager().getConfig().getPixelInsetBottom());
    }

    /**
     * Creates the pins layer with this fragment as its display and registers for location
     * callbacks; it runs before onCreateView, so these exist before any view callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // init pins layer
        pinsLayer = new PinsLayer(activity.getApplicationContext(), this);

        // init location engine
        locationEngine = LocationEngine.getInstance(activity);
        locationEngine.setLocationStatusChangeListener(this);
        locationEngine.setLocationUpdateListener(this);
    }

    @Override
    public void onDetach() {

        Activity activity = getActivity();
        // The pins layer is destroyed only while an activity is still attached.
        if (activity != null && pinsLayer != null) {
            pinsLayer.destroy();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.d("ElbedorMapFragment.onSaveInstanceState");

        // Encodes the flags as 0 (off), 1 (locating) or 2 (locating and locked), which
        // onActivityCreated decodes again.
        savedInstanceState.putInt(EXTRA_LOCATION_MODE, shouldBeLocating ? (shouldBeLocationLocked ? 2 : 1) : 0);

        Intent intent = getActivity().getIntent();
        // The query is kept only while a POI list is active, because it is only needed to redraw
        // that list.
        if (intent.getBooleanExtra(EXTRA_LISTPOIS, false)) {
            savedInstanceState.putString("query", intent.getStringExtra("query"));
        }

        // Saved only when something is selected, so a restore without this key leaves the panel
        // hidden.
        if (smallDetailView.getSelectedMapObject() != null) {
            savedInstanceState.putParcelable(EXTRA_SELECTED_MAP_OBJECT, smallDetailView.getSelectedMapObject());
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The location button toggles follow mode; the click flag lets startLocating show the
        // settings dialog if the engine cannot start.
        if (id == R.id.ivLocationButton) {
            locationButtonClicked = true;
            toggleLocationLock();
        } else if (v == smallDetailView) {
            FrameworkHelper.startViewPoiDetailActivity(getActivity(), getCenterMapId(), smallDetailView.getSelectedMapObject());
        } else if (id == R.id.llBtnSave) {
            hideMapObjectInfo();
        }
    }

    /**
     * Panel and pins layer are always changed together so the highlighted pin matches the panel.
     */
    public void hideMapObjectInfo() {
        smallDetailView.hideMapObjectInfo();
        pinsLayer.hideSelectedMapObject();
    }

    /**
     * Shows the object in the panel and highlights its pin; it is used for restore, focusing, new
     * user pins and taps.
     */
    public void showMapObjectInfo(MapObject mapObject) {
        smallDetailView.showMapObjectInfo(mapObject);
        pinsLayer.showSelectedMapObject(mapObject);
    }

    private void reloadMapObjectByPoiId() {
        smallDetailView.reloadMapObjectByPoiId();
    }

    /**
     * Returns true when the back press was used to close a visible detail panel, and false when
     * the caller should handle it.
     */
    public boolean onBackPressed() {
        if (smallDetailView.getVisibility() == View.VISIBLE) {
            hideMapObjectInfo();
            return true;
        }
        return false;
    }

    /**
     * Locked takes precedence over waiting, and waiting over idle; the button is hidden entirely
     * while no map is centered.
     */
    public void updateLocationIcon() {
        int locationIcon;
        if (isLocationLocked()) {
            locationIcon = R.drawable.ic_action_location_active;
        } else if (isWaitingForLocationLock()) {
            locationIcon = R.drawable.ic_action_location_searching;
        } else {
            locationIcon = R.drawable.ic_action_location_found;
        }
        ivLocationButton.setImageResource(locationIcon);
        if (isMapLoaded()) {
            ivLocationButton.setVisibility(View.VISIBLE);
        } else {
            ivLocationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Is a map loaded/shown at the moment?
     */
    public boolean isMapLoaded() {
        // In single-map mode this is true whenever a city map id is set, even before the view
        // exists.
        return getCenterMapId() != 0;
    }

    /**
     * Chooses what to show from the intent action and rewrites the action afterwards, so repeated
     * calls (for example after each resume) do not repeat the focus.
     */
    public void showMap() {
        Logger.d("ElbedorMapFragment.showMap");
        int mapId = 0;

        Intent intent = getActivity().getIntent();

        // mapId stays 0 in this branch, so focusMap is skipped and focusMapObject's animation
        // places the camera instead.
        if (ACTION_FOCUS_MAP_OBJECT.equals(intent.getAction())) {
            int focusMapId = intent.getExtras().getInt("EXTRA_FOCUS_MAP_ID", 0);
            MapObject focusMapObject = (MapObject) intent.getExtras().getParcelable("EXTRA_MAP_OBJECT");
            focusMapObject(focusMapId, focusMapObject);
            intent.setAction(ACTION_VIEWMAP);
        } else if (ACTION_VIEWMAP.equals(intent.getAction())) {
            mapId = intent.getExtras().getInt("EXTRA_FOCUS_MAP_ID", 0);
            int currentMapID = 0;
            if (mapView != null) {
                currentMapID = mapView.getCenterMapID();
            }

            // A missing or non-positive map id falls back to the map currently centered.
            if (mapId <= 0) {
                // take current centermapid
                mapId = currentMapID;
            }
            // Switching to another map clears the selection and stops locating, so neither refers
            // to the old map.
            if (mapId != currentMapID) {
                hideMapObjectInfo();
                stopLocating();
            }
            if (intent.getExtras() != null) {
                intent.getExtras().remove("EXTRA_FOCUS_MAP_ID");
            }
            // Later calls now use the current-map branch below.
            intent.setAction(Intent.ACTION_VIEW);
        } else {
            if (mapView != null) {
                mapId = mapView.getCenterMapID();
            }

            Logger.d("ElbedorMapFragment.showMap", "centerMap:" + mapId);
            // With nothing centered, a default map is picked: the first downloaded map in
            // multi-map mode, or the single city map otherwise.
            if (mapId == 0) {
                if (!MapProvider.getInstance().hasDownloadedMaps()) {
                    // Without any downloaded map nothing is focused and no pins are drawn.
                    return;
                }

                if (MapProvider.getInstance().isMultiMapMode()) {
                    try {
                        // A failure here is only logged and leaves mapId at 0, so focusMap is
                        // skipped.
                        mapId = MapProvider.getInstance().getFirstDownloadedMap().getId();
                    } catch (Exception e) {
                        Logger.d("ElbedorMapFragment.showMap", e);
                    }
                } else {
                    mapId = MapProvider.getInstance().getCityMapId();
                }
            }
            ((MapActivity) getActivity()).setSelectedMapId(mapId);
        }

        if (mapId != 0) {
            focusMap(mapId);
        }

        // Pins are redrawn on every path that reaches here, including a focus with mapId 0.
        drawPinsOverlay();
    }

    /**
     * Centers map on given mapId.
     */
    public void focusMap(int mapID) {
        // Ids of 0 or below and a missing view are ignored without any message.
        if (mapID <= 0) {
            return;
        }
        if (mapView == null) {
            return;
        }

        Logger.v("ElbedorMapFragment.focusMap", "showing map " + mapID);

        try {
            // A map that has no local database shows an error to the user instead of moving the
            // camera.
            if (!MapProvider.getInstance().existsDownloadedMapDb(mapID)) {
                Logger.e("ElbedorMapFragment.focusMap", "db not existing for map:" + mapID);
                NotificationHelper.showError(R.string.error_map_not_available, getActivity());
            } else {

                DownloadedMap map = MapProvider.getInstance().getDownloadedMap(mapID);

                Logger.d("ElbedorMapFragment.focusMap", "centering " + map.last_lat + "/" + map.last_long + " zoomlevel " + map.last_zoom + " azimuth "
                        + map.last_azimuth + " elevation " + map.last_elevation);

                // Restores the last camera (position, zoom, azimuth, elevation) that onPause
                // stored through storeMapState.
                mapView.setCam(new CamProperties(map.last_lat, map.last_long, (float) map.last_zoom, (float) map.last_azimuth, (float) map.last_elevation));

                GoogleAnalyticsTracking.event("log", "focusMap", map.getName(), map.getId());
            }
        } catch (Exception ex) {
            GoogleAnalyticsTracking.exception(ex, false);
            Logger.e("focusMap", ex);
        }
    }

    /**
     * Focuses map to given mapObject.
     */
    public void focusMapObject(int mapId, final MapObject mo) {

        // Selects the map first, then flies to the object at ZOOMLEVEL_LOCATIONFOUND and shows its
        // details when the animation finishes.
        Logger.d("ElbedorMapFragment.focusMapObject", "center mapObject: " + mo.getContentUri() + " on map: " + mapId);

        // Show the correct map, new map will be put into cache (if applicable)
        ((MapActivity) getActivity()).setSelectedMapId(mapId);

        // The renderer invokes this callback when the camera animation ends; the UI work is posted
        // to the main thread because showMapObjectInfo touches views.
        final JNICallback toRun = new JNICallback() {

            @Override
            public void run() {

                final Runnable toRunOnUIThread = new Runnable() {

                    @Override
                    public void run() {
                        Logger.d("ElbedorMapFragment.focusMapObject.toRun.run.toRunOnUiThread.run()", "showing mapObject details");
                        // this will be shown on the map
                        showMapObjectInfo(mo);
                        Logger.d("ElbedorMapFragment.focusMapObject.toRun.run.toRunOnUiThread.run()", "showing mapObject details done");
                    }
                };

                Logger.d("ElbedorMapFragment.focusMapObject.toRun.run()", "callingRunOnUiThread");
                getActivity().runOnUiThread(toRunOnUIThread);
                Logger.d("ElbedorMapFragment.focusMapObject.toRun.run()", "callingRunOnUiThread done");
            }
        };

        if (mapView != null) {
            // Without a view there is no animation, so the callback never runs and no details are
            // shown.
            mapView.animateCam(mo.getLatitude(), mo.getLongitude(), ZOOMLEVEL_LOCATIONFOUND, toRun);
        }
    }

    /**
     * Get the centered mapId. If we are in Single-Map-Mode this is the singleCityMapId.
     */
    public int getCenterMapId() {
        // Multi-map mode reads the id from the view and returns 0 when no view exists; single-map
        // mode always returns the configured city map id.
        if (MapProvider.getInstance().isMultiMapMode()) {
            if (mapView != null) {
                return mapView.getCenterMapID();
            } else {
                return 0;
            }
        } else {
            return MapProvider.getInstance().getCityMapId();
        }
    }

    public void setMapViewCamProperties(CamProperties camProps) {
        if (mapView != null) {
            mapView.setCam(camProps);
        }
    }

    /**
     * Returns null when no view exists.
     */
    public CamProperties getMapViewCamProperties() {
        if (mapView != null) {
            return mapView.getCam();
        } else {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        Logger.v("ElbedorMapFragment.destroy");
        super.onDestroy();
    }

    /**
     * Saves the camera for the centered map before pausing the GL view, so focusMap can restore it
     * later.
     */
    @Override
    public void onPause() {
        Logger.v("ElbedorMapFragment.onPause");

        // Store current map state
        if (mapView != null) {
            int mapID = mapView.getCenterMapID();
            // Nothing is stored while no map is centered (id 0).
            if (mapID != 0) {
                CamProperties camProperties = mapView.getCam();
                try {
                    Logger.d("ElbedorMapFragment.onPause", "storing map state");
                    MapProvider.getInstance().storeMapState(mapID, camProperties);
                } catch (Exception e) {
                    GoogleAnalyticsTracking.exception(e, false);
                    Logger.d("ElbedorMapFragment.onPause", "don't store map state");
                }
            }
        }

        // Call glView.onPause()
        Activity activity = getActivity();
        if (mapView != null && activity != null) {
            mapView.onPause(activity);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.v("ElbedorMapFragment.onResume");
        // Reloading the selected object picks up changes made while the fragment was paused, such
        // as edits on the detail screen.
        super.onResume();

        reloadMapObjectByPoiId();

        Activity activity = getActivity();
        // These listeners are set again on every resume, together with the GL view's own resume.
        if (mapView != null && activity != null) { // These resources have to be
                                                   // allocated when surface is
                                                   // recreated
            mapView.onResume(activity);
            mapView.setZoomListener(this);
            mapView.setLocationLockBrokenListener(this);
            mapView.setNewUserPinListener(this);
            mapView.setTouchableItemTouchListener(this);
            mapView.setTouchNotifiable(this);
        }

        // In case we have a new intent, it may be for focusing a new map,
        // In this case stop locating in order to focus the intended map!
        if (ACTION_FOCUS_MAP_OBJECT.equals(activity.getIntent().getAction())) {
            this.unlockLocation();
        }

        // start rendering again
        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
        }
    }

    private MapActivity getMapActivity() {
        return (MapActivity) getActivity();
    }

    private DrawerFragment getDrawerFragment() {
        return getMapActivity().getDrawerFragment();
    }

    /**
     * getPackageInfo throws when the package is absent; any Throwable is treated as not installed.
     */
    private boolean isAppInstalled(String packageName) {
        boolean appInstalled = false;

        try {
            getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (Throwable t) {
            // no error needed... we know by default whether the app is installed
        }

        return appInstalled;
    }

    /**
     * The flag is set before trying the engine, so a failed start still counts as wanting location
     * and is retried in onStart.
     */
    public void startLocating() {
        shouldBeLocating = true;

        // On failure the dialog offers the system location settings, but only when the request
        // came from the location button.
        if (!locationEngine.startLocating()) {
            if (locationButtonClicked) { // only show these options on location
                                         // request via location button
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // set up gps listener
                DialogInterface.OnClickListener clickAction = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the system location source settings screen.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                };

                String appName = CityMaps2GoApplication.get().getAppName();
                String msg = getResources().getString(R.string.please_enable_location, appName);
                // setCancelable(false) means the dialog closes only through one of its two
                // buttons.
                builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.please_enable_location_enable, clickAction)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // reset location button clicked value
        locationButtonClicked = false;
    }

    /**
     * Unlocking first also resets the lock flags and refreshes the icon before the engine is
     * stopped.
     */
    public void stopLocating() {
        unlockLocation();
        shouldBeLocating = false;

        locationEngine.stopLocating();
    }

    /**
     * Checks the requested flag rather than locationLocked, so a tap while still waiting for a fix
     * cancels the pending lock.
     */
    public void toggleLocationLock() {
        if (shouldBeLocationLocked) {
            unlockLocation();
        } else {
            lockLocation();
        }
    }

    /**
     * Marks the lock as requested; the actual lock happens in locationUpdate on the first
     * in-bounds fix.
     */
    public void lockLocation() {
        shouldBeLocationLocked = true;

        // activate location as well
        startLocating();

        // notify user that we are waiting for a location fix
        if (!locationEngine.hasFix()) {
            // The toast tells the user a lock is pending until the first fix arrives.
            Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.waiting_for_location) + "\u2026", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the requested and the actual lock in the view and the fragment, but leaves locating
     * on, so the location circle keeps updating.
     */
    public void unlockLocation() {
        locationLocked = false;
        shouldBeLocationLocked = false;

        if (mapView != null) {
            mapView.setLocationLocked(false);
        }

        // Refreshes the button icon through the same path the location engine uses.
        onLocationStatusChanged();
    }

    /**
     * For example, requested true and actual false gives true, so the icon shows the searching
     * state.
     */
    public boolean isWaitingForLocationLock() {
        return shouldBeLocationLocked && !locationLocked;
    }

    public boolean isLocationLocked() {
        return locationLocked;
    }

    /**
     * With no view or no centered map everything is hidden; otherwise the POI list is drawn when
     * requested, and saves are drawn whenever enabled.
     */
    public void drawPinsOverlay() {
        Logger.d("ElbedorMapFragment.drawPinsOverlay");

        Intent intent = getActivity().getIntent();

        // Check if showSaves
        if (mapView != null) {
            int mapID = mapView.getCenterMapID();
            if (mapID == 0) {
                pinsLayer.hideSavesAndPois();
            } else {
                if (intent.getBooleanExtra(EXTRA_LISTPOIS, false)) {
                    String query = PreferenceHelper.getMostRecentInGuideSearchQuery(getActivity());
                    // An empty stored query skips the POI overlay, but saves are still shown
                    // below.
                    if (!query.equals("")) {
                        Logger.d("ElbedorMapFragment.drawPinsOverlay", "LISTPOIS");
                        poiOverlayBundle = intent.getExtras();
                        if (intent.getBooleanExtra(EXTRA_LISTPOIS_SHOULD_ZOOMOUT, false)) {
                            // Zoom 0 and accuracy -1 are used for the zoom-out case; the flag is
                            // then cleared so later redraws use the live camera.
                            pinsLayer.showPoiOverlay(poiOverlayBundle, 0, -1, mapID);
                            getActivity().getIntent().putExtra(EXTRA_LISTPOIS_SHOULD_ZOOMOUT, false);
                        } else {
                            // get accuracy if any
                            double accuracy = mapView.getAccuracy();
                            // The cast truncates a fractional zoom, for example 15.7 becomes 15,
                            // before it is passed with the view's accuracy.
                            pinsLayer.showPoiOverlay(poiOverlayBundle, (int) mapView.getCam().getZoom(), accuracy, mapID);
                        }
                    }
                }
                // Runs whether or not a POI list was drawn.
                pinsLayer.showSavesIfEnabled(mapID, true);
            }
        } else {
            pinsLayer.hideSavesAndPois();
        }
    }

    public void hideSavesAndOverlays() {
        if (pinsLayer != null) {
            pinsLayer.hideSavesAndPois();
        }

        // Clear POI info bubble
        hideMapObjectInfo();
    }

    public void clearPinsOverlay() {
        Logger.v("ElbedorMapFragment.clearPinsOverlay");

        // Clearing the extra and the bundle stops later redraws and zoom changes from showing the
        // list again.
        getActivity().getIntent().putExtra(EXTRA_LISTPOIS, false);
        poiOverlayBundle = null;

        // Saves are redrawn for the centered map after the POI list is dropped.
        pinsLayer.showSavesIfEnabled(mapView.getCenterMapID(), true);

        // update navigation drawer to deselect POI search entry
        ((MapActivity) getActivity()).updateSearchResultsSet();
    }

    public void clearLabelFilter() {
        Logger.v("ElbedorMapFragment.clearPinsOverlay");

        // Re-enables showing saves, then sets enabled to 0 on the label rows, passing no selection
        // to the resolver.
        PreferenceHelper.setShowSavesOnMap(getActivity(), true);
        ContentValues cv = new ContentValues();
        cv.put("enabled", Integer.valueOf(0));
        getActivity().getContentResolver().update(HubDescriptor.Label.CONTENT_URI, cv, null, null);

        // update navigation drawer to deselect label filter entries
        ((MapActivity) getActivity()).updateLabelFilterSet();
    }

    /**
     * Will blindly display given overlays.
     */
    @Override
    public void displayOverlays(final Collection<Overlay> overlays, final boolean moveMapToShowOverlays) {
        // Replaces the overlays shown in the view with the given collection.
        if (mapView != null) {
            mapView.updateOverlays(overlays);
        }
    }

    @Override
    public CamProperties getCamPropertiesForRectangle(final double minLat, final double maxLat, final double minLng, final double maxLng) {
        if (mapView != null) {
            try {
                // Blocks until the renderer computes a camera that fits the rectangle; returns
                // null when there is no view or the renderer is not initialized.
                CamProperties camProps = mapView.getCamPropertiesForRectangleBlocking(minLat, maxLat, minLng, maxLng);
                return camProps;
            } catch (NotInitializedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public double getAccuracyForZoomlevel(int zoomlevel) {
        if (mapView != null) {
            try {
                // -1 is returned when there is no view or the renderer is not ready.
                double accuracy = mapView.getAccuracyBlocking(zoomlevel);
                return accuracy;
            } catch (NotInitializedException nie) {
                // no log entry necessary
            }
        }

        return -1;
    }

    @Override
    public void displayMap(final CamProperties camProperties) {
        if (mapView != null) {
            // Animates to the given camera without a completion callback.
            mapView.animateCam(camProperties, null);
        }
    }

    @Override
    public void onLocationLockBroken() {
        // Called by the renderer when the follow lock ends; this resets both lock flags and the
        // icon.
        unlockLocation();
    }

    @Override
    public void onNewUserPinCreated(final GeoPoint location) {
        Logger.i("onNewUserPinCreated");

        // check the locations where the custom location pin has been created

        ArrayList<Integer> mapIds = MapProvider.getInstance().getDownloadedMapIdsAt(location.getLat(), location.getLon());

        // Pins outside every downloaded map are ignored: no vibration, no save and no panel.
        if (mapIds != null && mapIds.size() != 0) {
            // only vibrate if location inside a downloaded map's bound
            getVibrator().vibrate(100);

            // Clearing the label filter and POI list redraws the saves layer so the new pin can
            // appear with the others.
            clearLabelFilter();
            clearPinsOverlay();

            // The pin is stored on the currently centered map, with the my_saved_place string as
            // its name.
            MapObject userPin = new MapObject(mapView.getCenterMapID(), getString(R.string.my_saved_place), location.getLat(), location.getLon(), true);
            Uri uri = HubDb.insertOrUpdateMapObject(getActivity().getContentResolver(), userPin, false);
            if (uri != null) {
                // set ID if insert was successful
                userPin.setId(Long.valueOf(uri.getLastPathSegment()));
            }

            // show new pin (to enable editing name)
            showMapObjectInfo(userPin);

            GoogleAnalyticsTracking.event("save", "poi", "user pin", 0L);
        }
    }

    /**
     * Looked up once and cached in vib for later calls.
     */
    private Vibrator getVibrator() {
        if (vib == null) {
            vib = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
        }
        return vib;
    }

    @Override
    public void onTouchableItemTouched(final TouchableItem item) {
        Logger.i("onTouchableItemTouched: " + item.toString());

        final Activity activity = getActivity();
        // Taps are ignored when detached, when no pins layer exists, or when the host is not an
        // ElbedorActivity.
        if (activity == null || pinsLayer == null) {
            return;
        }
        if (!(activity instanceof ElbedorActivity)) {
            return;
        }

        MapObject mapObject = null;
        // Items with ids are base-map POIs: the saved database copy is preferred, and otherwise
        // the POI is wrapped in a new unsaved MapObject.
        if (item.hasID()) {
            try {
                int mapID = item.getMapID();
                long id = item.getId();
                Poi poi = PoiProvider.getInstance(activity).getPoi(mapID, id);
                if (poi != null) {
                    mapObject = HubDb.queryMapObjectByPoiId(getActivity().getContentResolver(), mapID, poi.getId());
                    if (mapObject == null) {
                        mapObject = new MapObject(mapID, poi, null, null, false);
                    }

                    Logger.d("onTouchableItemTouched", "Showing POI (hasID) with id " + id + " and name " + poi.getName());
                } else {
                    Logger.i("onTouchableItemTouched", "No POI (hasID) found for mapID=" + mapID + ", id=" + id);
                }
            } catch (NotAvailableException e) {
                Logger.e("onTouchableItemTouched", e);
            }
        } else if (item.hasPinLabel()) {
            // Figure out what kind of pin it was

            final Overlay overlay = pinsLayer.getOverlay(item.getPinLabel());
            // Unknown labels or unclickable overlays return early, so the current selection stays
            // visible.
            if (overlay == null || !overlay.isClickable()) {
                return;
            }

            Logger.i("onTouchableItemTouched(hasPinLabel): " + overlay.toString());

            switch (overlay.getType()) {
            // Each save category resolves the same way, by looking up the stored map object by id.
            case POISAVE_CAT_01:
            case POISAVE_CAT_02:
            case POISAVE_CAT_03:
            case POISAVE_CAT_04:
            case POISAVE_CAT_05:
            case POISAVE_CAT_06:
            case POISAVE_CAT_07:
            case POISAVE_CAT_08:
            case POISAVE_CAT_09:
            case POISAVE_CAT_10:
            case POISAVE_CAT_14:
                mapObject = HubDb.queryMapObjectById(getActivity().getContentResolver(), overlay.getMapID(), overlay.getId());
                Logger.d("onTouchableItemTouched", "Showing Save(Poi) with id: " + overlay.getId() + " and name: " + ((mapObject == null) ? "null" : mapObject.getName()));
                break;
            case POIPIN:
                try {
                    Poi poi = PoiProvider.getInstance(activity).getPoi(overlay.getMapID(), overlay.getId());

                    if (poi != null) {
                        mapObject = HubDb.queryMapObjectByPoiId(getActivity().getContentResolver(), overlay.getMapID(), poi.getId());
                        if (mapObject == null) {
                            mapObject = new MapObject(overlay.getMapID(), poi, null, null, false);
                        }
                    }
                    Logger.d("onTouchableItemTouched", "Showing SearchPoi with id: " + overlay.getId() + " and name: " + ((mapObject == null) ? "null" : mapObject.getName()));
                } catch (NotAvailableException e) {
                    Logger.e("onTouchableItemTouched", e);
                }
                break;
            case USERPIN:
                mapObject = HubDb.queryMapObjectById(getActivity().getContentResolver(), overlay.getMapID(), overlay.getId());
                Logger.d("onTouchableItemTouched", "Showing UserPin with id: " + overlay.getId() + " and name: " + overlay.getName());
                break;
            default:
                // Any overlay type not listed above stops the tap handling with an exception.
                throw new RuntimeException("Unimplemented overlay type not handled in switch! - " + overlay.getType());
            }
        }

        // A tap that resolves to no object clears the current selection.
        if (mapObject == null) {
            hideMapObjectInfo();
        } else {
            showMapObjectInfo(mapObject);
        }
    }

    @Override
    public void onChangedZoomlevel(final int zoomlevel, final double accuracy) {

        // Posted to the UI thread; each zoom change redraws the POI overlay with the new zoom and
        // accuracy, using the saved bundle.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.i("onChangedZoomlevel(" + zoomlevel + ")");

                if (mapView != null) {
                    pinsLayer.showPoiOverlay(poiOverlayBundle, zoomlevel, accuracy, mapView.getCenterMapID());
                }
            }
        });

    }

    @Override
    public void notifyOnTouch() {
    }

    @Override
    public void onLocationStatusChanged() {
        updateLocationIcon();
    }

    @Override
    public void locationUpdate(GeoPoint location, final float accuracy) {

        // Updates that arrive while detached are dropped.
        MapActivity activity = (MapActivity) getActivity();
        if (activity == null) {
            return;
        }

        activity.runReportUserUsageTask();
        // Fixes are ignored unless locating was requested and the view exists.
        if (shouldBeLocating) {

            if (mapView != null) {

                ArrayList<Integer> mapIdsForLocation = MapProvider.getInstance().getDownloadedMapIdsAt(location.getLat(), location.getLon());
                // A fix outside every downloaded map shows an error only when the lock is on, and
                // always stops locating.
                if (mapIdsForLocation == null || mapIdsForLocation.size() == 0) {
                    // location not within bounds of currently downloaded maps
                    // Show error dialog, if location is locked
                    if (shouldBeLocationLocked) {

                        final String appName = CityMaps2GoApplication.get().getAppName();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message;
                                // Multi-map mode names the app in the message; single-map mode
                                // uses the not-in-map text.
                                if (MapProvider.getInstance().isMultiMapMode()) {
                                    message = getActivity().getString(R.string.location_outside_maps, appName);
                                } else {
                                    message = getActivity().getString(R.string.error_location_not_in_map);
                                }

                                NotificationHelper.getErrorDialog(message, getActivity()).show();
                            }
                        });
                    }
                    // Always: stop locating
                    stopLocating();
                } else {
                    // current location within a downloaded map's bounds

                    // lock and focus map if necessary
                    if (shouldBeLocationLocked) {
                        // An existing lock only pans and keeps the zoom; the first fix locks the
                        // view and zooms to ZOOMLEVEL_LOCATIONFOUND.
                        if (locationLocked) {
                            mapView.animateCam(location.getLat(), location.getLon(), locationUpdateFinished);
                        } else {
                            locationLocked = true;
                            mapView.setLocationLocked(true);
                            mapView.animateCam(location.getLat(), location.getLon(), ZOOMLEVEL_LOCATIONFOUND, locationUpdateFinished);
                        }
                    }

                    // show location circle
                    mapView.showLocationCircle(location.getLat(), location.getLon(), accuracy);
                }
            }
        }
    }

    @Override
    public void locationClear() {
        if (mapView != null) {
            // Removes the accuracy circle when the engine reports that its location was cleared.
            mapView.clearLocationCircle();
        }
    }

    /**
     * Runs after each follow animation; it posts to the UI thread to record the newly centered map
     * as selected, which can change when the user crosses into another map.
     */
    private Runnable locationUpdateFinished = new Runnable() {

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((MapActivity) getActivity()).setSelectedMapId(mapView.getCenterMapID());
                }
            });

        }
    };

}
