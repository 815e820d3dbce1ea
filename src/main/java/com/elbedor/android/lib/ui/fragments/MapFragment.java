/*
 * Shows a Mapbox map inside a fragment, forwards the fragment lifecycle to the map view, and
 * manages the UI around it: a place callout, a map-suggestion button and dialog, a location-lock
 * button, search-result pins and a banner ad. Any work that needs the map goes through
 * runWithMapboxMap, which asks the map view for its map asynchronously, or queues the work while
 * no map view exists; onCreateView drains that queue once the map is ready. Camera moves to a map
 * or a place are done by small processor objects that re-post themselves with growing delays when
 * their animation is cancelled. The place callout and the suggestion dialog set
 * bottomCalloutActive, which keeps the banner hidden, and closing either one reloads the ad.
 * mapboxMapHelper and mapSuggestionHelper are created only in the map-ready callback, so most
 * methods check them for null first.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.PlaceAnnotation;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.helpers.admob.AdmobAdListner;
import com.elbedor.android.lib.ui.helpers.admob.BannerAdCallback;
import com.elbedor.android.lib.ui.helpers.mapbox.AnnotationHandler;
import com.elbedor.android.lib.ui.helpers.mapbox.LocationComponentHandler;
import com.elbedor.android.lib.ui.helpers.mapbox.LocationLockMode;
import com.elbedor.android.lib.ui.helpers.mapbox.LocationLockModeKt;
import com.elbedor.android.lib.ui.helpers.mapbox.MapClickListener;
import com.elbedor.android.lib.ui.helpers.mapbox.MapSuggestion;
import com.elbedor.android.lib.ui.helpers.mapbox.MapSuggestionHelper;
import com.elbedor.android.lib.ui.helpers.mapbox.MapboxMapHelper;
import com.elbedor.android.lib.ui.helpers.mapbox.SearchPlaceAnnotationInvocation;
import com.elbedor.android.lib.ui.views.PlaceCalloutView;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Implements the click listener for the buttons and the callout, the banner-ad result callbacks,
 * and the action interfaces through which the map helpers call back into this fragment's UI.
 */
public class MapFragment extends ElbedorFragment implements
        View.OnClickListener, BannerAdCallback,
        MapClickListener.Actions, AnnotationHandler.Actions, MapSuggestionHelper.MapSuggestionActions {
    /**
     * Bundle key under which onSaveInstanceState stores the location-lock mode and onCreateView
     * reads it back.
     */
    private static final String EXTRA_LOCATIONLOCK = "extra_locationlock";

    private MapboxMapHelper mapboxMapHelper;

    /**
     * A unit of work that needs a live activity and the ready map; instances are passed to
     * runWithMapboxMap.
     */
    private static interface MapboxMapRunnable {
        public void run(Activity activity, MapboxMap mapboxMap);
    }

    /**
     * Like MapboxMapRunnable but returns a value; used only by callWithMapboxMapSync.
     */
    private static interface MapboxMapCallable<ReturnType> {
        public ReturnType call(Activity activity, MapboxMap mapboxMap);
    }

    /**
     * Work submitted while mapView was still null, kept in submission order. It is only touched on
     * the main thread, which runWithMapboxMap enforces, so the unsynchronized ArrayDeque is not
     * shared across threads.
     */
    private final ArrayDeque<MapboxMapRunnable> mapboxMapRunnableQueue = new ArrayDeque<>();

    /**
     * Runs the work as soon as the map is available. The work is skipped when the activity is gone
     * or finishing at that moment, so it is not retried later.
     */
    private void runWithMapboxMap(final MapboxMapRunnable runnable) {
        // Main-thread check: the queue and the map objects are used without locking.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("runWithMapboxMap must be called on the main thread");
        }
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(MapboxMap mapboxMap) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        runnable.run(activity, mapboxMap);
                    }
                }
            });
        } else {
            // No map view yet. The queued work is run in order by the map-ready callback in
            // onCreateView.
            mapboxMapRunnableQueue.add(runnable);
        }
    }

    /**
     * Synchronous variant that returns a value computed from the map, or defaultReturnValue when
     * there is no map view or no usable activity.
     */
    private <ReturnType> ReturnType callWithMapboxMapSync(final MapboxMapCallable<ReturnType> runnable, final ReturnType defaultReturnValue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("runWithMapboxMap must be called on the main thread");
        }
        if (mapView != null) {
            // A one-element array lets the anonymous callback write a result that this method can
            // still read after getMapAsync returns.
            final Object returnValue[] = new Object[] { defaultReturnValue };
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(MapboxMap mapboxMap) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        returnValue[0] = runnable.call(activity, mapboxMap);
                    }
                }
            });
            // Read straight after getMapAsync returns. The callable's result is returned only if
            // the callback has already run by then; otherwise the slot still holds the default.
            return (ReturnType)returnValue[0];
        } else {
            return defaultReturnValue;
        }
    }

    private LocationManager locationManager;

    private MapView mapView;
    private FloatingActionButton fabLocation;

    private Space sPlaceCallout;
    private PlaceCalloutView placeCalloutView;
    private Space spacerFabMap;
    private FloatingActionButton fabMap;
    private TextView tvClearSearchResults;
    private MapSuggestionHelper mapSuggestionHelper;
    private AdView bannerAdView;

    private MapSuggestion lastMapSuggestion;
    private QuickMapsFragment quickMapsFragment;

    private boolean bottomCalloutActive;

    /**
     * Moves the camera onto a downloaded map given by its id. The same instance is re-posted on
     * retries, so retryCount carries over between attempts.
     */
    private class ShowMapProcessor implements MapboxMapRunnable {
        private final int mapId;
        private int retryCount;

        ShowMapProcessor(int mapId) {
            this.mapId = mapId;
            retryCount = 0;
        }

        @Override
        public void run(final Activity activity, final MapboxMap mapboxMap) {
            // Ids of zero or below are ignored, matching the guard in showMap.
            if (mapId > 0) {
                MapManager mapManager = MapManager.getInstance();
                // If isRenderableDownloadedMap reports false, an error dialog is shown instead of
                // moving the camera. The processor passed in does the camera work for a map that
                // was found.
                if (!mapManager.isRenderableDownloadedMap(mapId, new MapManager.DownloadedMapProcessor() {
                    @Override
                    public void process(DownloadedMap downloadedMap) {
                        try {
                            if (downloadedMap != null) {
                                // The camera only moves when the current visible region does not
                                // already roughly match the map, so repeated calls do not restart
                                // the animation.
                                if (!downloadedMap.approximatelyCoincident(new BoundingBox(mapboxMap.getProjection().getVisibleRegion().latLngBounds))) {
                                    BoundingBox box = downloadedMap.detectLargestBox();

                                    // Eases to the map's largest box with 20 px padding over 2000
                                    // ms. If cancelled, onCancel retries up to five times.
                                    mapboxMap.easeCamera(
                                            CameraUpdateFactory.newLatLngBounds(box.getLatLngBounds(), 20),
                                            2000,
                                            new MapboxMap.CancelableCallback() {
                                                @Override
                                                public void onCancel() {
                                                    // retryCount is incremented before the check, so the
                                                    // delays are 2^n × 20 ms: 40, 80, 160, 320 and 640
                                                    // ms for attempts 1 to 5. A sixth cancel gives up.
                                                    if (++retryCount <= 5) {
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                runWithMapboxMap(ShowMapProcessor.this);
                                                            }
                                                        }, (long) Math.pow(2, retryCount) * 20);
                                                    }
                                                }

                                                @Override
                                                public void onFinish() {

                                                }

                                            }
                                    );

                                    // Runs as soon as the animation starts, not when it finishes,
                                    // so the location lock is off while the camera moves to the
                                    // map.
                                    setLocationLock(LocationLockMode.LOCATION_LOCK_OFF);
                                }
                            }
                        } catch (Exception ex) {
                            TrackingManager.getInstance().logException(ex);
                            Logger.e("showMap", ex);
                        }
                    }
                })) {
                    NotificationHelper.showDialog(activity, R.string.error_map_not_available);
                }
            }
        }
    }

    /**
     * Centres the map on a place, then marks it and opens its callout. It shares the retry scheme
     * of ShowMapProcessor.
     */
    private class ShowPlaceProcessor implements MapboxMapRunnable {
        private final Place place;
        private final boolean animateCamera;
        private int retryCount;

        ShowPlaceProcessor(Place place, boolean animateCamera) {
            this.place = place;
            this.animateCamera = animateCamera;
            retryCount = 0;
        }

        @Override
        public void run(Activity activity, MapboxMap mapboxMap) {
            // The old marker and callout are cleared first, so on every retry the previous
            // selection is gone before the new camera move.
            removeSelectionMarker();
            hidePlaceInfo();
            final LatLng ll = place.getLocation().getLatLng();

            if (animateCamera) {
                // Fixed zoom 16 over 2000 ms. The marker and callout appear only in onFinish, so a
                // cancelled move shows nothing until a retry completes.
                mapboxMap.easeCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                ll, 16d
                        ),
                        2000,
                        new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                if (++retryCount <= 5) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            runWithMapboxMap(ShowPlaceProcessor.this);
                                        }
                                    }, (long) Math.pow(2, retryCount) * 20);
                                }
                            }

                            @Override
                            public void onFinish() {
                                addSelectionMarker(ll);
                                showPlaceInfo(place);
                            }

                        }
                );
            } else {
                // Without animation the marker and callout are shown at once, and the camera is
                // left where it is.
                addSelectionMarker(ll);
                showPlaceInfo(place);
            }
        }
    }

    /**
     * Like ShowPlaceProcessor, but it zooms to the level set by the place's primary category and
     * ends by opening the map-suggestion dialog instead of the place callout.
     */
    private class ShowMapPlaceProcessor implements MapboxMapRunnable {
        private final Place place;
        private final boolean animateCamera;
        private int retryCount;

        ShowMapPlaceProcessor(Place place, boolean animateCamera) {
            this.place = place;
            this.animateCamera = animateCamera;
            retryCount = 0;
        }

        @Override
        public void run(Activity activity, MapboxMap mapboxMap) {
            removeSelectionMarker();
            hidePlaceInfo();
            final LatLng ll = place.getLocation().getLatLng();

            if (animateCamera) {
                double defaultZoom = place.getPrimaryCategory().getDefaultZoomLevel();
                mapboxMap.easeCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                ll, defaultZoom
                        ),
                        2000,
                        new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                if (++retryCount <= 5) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            runWithMapboxMap(ShowMapPlaceProcessor.this);
                                        }
                                    }, (long) Math.pow(2, retryCount) * 20);
                                }
                            }

                            @Override
                            public void onFinish() {
                                // Runs only after a completed animation. After five cancels in a
                                // row the suggestions are never opened.
                                showMapSuggestions();
                            }

                        }
                );
            } else {
                showMapSuggestions();
            }
        }
    }

    @Override
    public void onLowMemory() {
        Logger.v("MapFragment.onLowMemory()");
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Logger.v("MapFragment.onCreateView()");
        // Inflated without attaching; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // The application context is what the map helpers and the toasts below receive.
        final Context context = inflater.getContext().getApplicationContext();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        mapView = view.findViewById(R.id.view_map_map);

        if (mapView != null) {
            // The MapView must receive its host's lifecycle calls, starting with onCreate, before
            // the map can load.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(mapboxMap -> {
                // The helper is built with this fragment as both click and annotation handler. The
                // anonymous LocationActions updates the location button and shows toasts for
                // location events.
                mapboxMapHelper = new MapboxMapHelper(context, mapView, mapboxMap, this, this, new LocationComponentHandler.LocationActions() {
                    @Override
                    public void locationLockModeChanged(LocationLockMode mode) {
                        // The icon depends on both the lock mode and whether the location is
                        // stale, so both events refresh it.
                        updateLocationIcon(mapboxMapHelper.getLocationStale());
                    }

                    @Override
                    public void locationStale(boolean stale) {
                        updateLocationIcon(mapboxMapHelper.getLocationStale());
                        if (stale) {
                            // The "waiting" toast appears only if some location provider exists
                            // and is enabled, since otherwise no fix could arrive.
                            if ((isGpsAvailable() && !isGpsDisabled()) || (isNetworkServiceAvailable() && !isNetworkServiceDisabled())) {
                                Toast
                                        .makeText(
                                                context,
                                                getString(R.string.waiting_for_location) + "\u2026",
                                                Toast.LENGTH_LONG
                                        )
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void locationOutOfBounds(Location location) {
                        Toast
                                .makeText(
                                        context,
                                        getString(R.string.error_location_not_in_map),
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    }
                });

                // Suggestion events come back through mapSuggestionAvailable and
                // mapSuggestionUnavailable.
                mapSuggestionHelper = new MapSuggestionHelper(context, mapboxMap, this);

                // The block passed to setup runs whatever start-up depends on the helper being set
                // up.
                mapboxMapHelper.setup(() -> {
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction("renderableMapsChanged");

                    // Guide builds never start the suggestion helper, so they never receive
                    // suggestion events.
                    if (!ElbedorBuildConfig.isGuideApp()) {
                        mapSuggestionHelper.start();
                    }

                    // Restores the lock mode saved under EXTRA_LOCATIONLOCK, with OFF as the
                    // default when nothing was saved. Only a non-OFF mode is applied.
                    LocationLockMode locationLockMode = LocationLockModeKt.getLocationLockMode(savedInstanceState, EXTRA_LOCATIONLOCK, LocationLockMode.LOCATION_LOCK_OFF);
                    if (locationLockMode != LocationLockMode.LOCATION_LOCK_OFF) {
                        setLocationLock(locationLockMode);
                    }
                    return null;
                });


                // Drains work queued before a map view existed, in submission order. Unlike
                // runWithMapboxMap, it does not check isFinishing, and if the activity is null the
                // queue is left as it is.
                Activity activity = getActivity();
                while ((activity != null) && !mapboxMapRunnableQueue.isEmpty()) {
                    MapboxMapRunnable runnable = mapboxMapRunnableQueue.removeFirst();
                    runnable.run(activity, mapboxMap);
                }
            });
        }

        bannerAdView = view.findViewById(R.id.map_adView);
        // The fragment, as BannerAdCallback, is handed to AdmobAdListner, and ad results arrive in
        // onAdLoaded and onAdFailedToLoad.
        bannerAdView.setAdListener(new AdmobAdListner(this));

        fabLocation = view.findViewById(R.id.fabLocation);
        fabLocation.setOnClickListener(this);

        sPlaceCallout = view.findViewById(R.id.sPlaceCallout);

        placeCalloutView = view.findViewById(R.id.placeCalloutView);

        // Detail clicks reach onClick, where the cvCallout id opens the place screen.
        placeCalloutView.setOnDetailClickListener(this);
        placeCalloutView.setActivity(getActivity());

        spacerFabMap = view.findViewById(R.id.spacerFabMap);
        fabMap = view.findViewById(R.id.fabMap);
        fabMap.setOnClickListener(this);
        tvClearSearchResults = view.findViewById(R.id.tvClearSearchResults);

        tvClearSearchResults.setOnClickListener(this);

        return view;
    }

    /**
     * Opens the nearby-maps bottom dialog for the latest suggestion. Any dialog already open is
     * dismissed first, so at most one is tracked.
     */
    private void showMapSuggestions() {
        if (quickMapsFragment != null) {
            quickMapsFragment.dismiss();
        }
        try {
            FragmentManager fm = getParentFragmentManager();

            // With no suggestion yet, nothing new is shown, although an old dialog was still
            // dismissed above.
            if (lastMapSuggestion != null) {
                // The flag is set and the banner hidden before the dialog opens, so an ad that
                // loads meanwhile stays hidden (see onAdLoaded).
                bottomCalloutActive = true;
                bannerAdView.setVisibility(View.GONE);
                quickMapsFragment = QuickMapsFragment.newInstance(lastMapSuggestion.getNearbyAvailableMapIds(), lastMapSuggestion.getBoundingBox());
                quickMapsFragment.show(fm, quickMapsFragment.getTag());
                // Forces the show transaction to run now, so that getDialog below can return the
                // created dialog rather than null.
                fm.executePendingTransactions();

                Dialog dialog = quickMapsFragment.getDialog();
                if (dialog != null) {
                    // Closing the dialog clears the tracked fragment and the flag, then requests a
                    // fresh ad that may now be shown.
                    dialog.setOnDismissListener(dialogInterface -> {
                        quickMapsFragment = null;
                        bottomCalloutActive = false;
                        loadAd();
                    });
                }
            }
        } catch (IllegalStateException ise) {
            // Ignore
        }
    }

    @Override
    public void onStart() {
        Logger.v("MapFragment.onStart()");
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        Logger.v("MapFragment.onResume()");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Refreshes the callout's place when returning to the screen, since its data may have
        // changed while the fragment was paused.
        placeCalloutView.reloadPlace();
    }

    @Override
    public void onPause() {
        Logger.v("MapFragment.onPause()");
        // The map view is paused before super.onPause, the reverse of the order used in onResume.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.v("MapFragment.onSaveInstanceState()");
        // Saves the current lock mode, or null when the map was never ready; onCreateView then
        // falls back to OFF.
        LocationLockModeKt.setLocationLockMode(outState, EXTRA_LOCATIONLOCK, mapboxMapHelper != null ? mapboxMapHelper.getLocationLockMode() : null);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        Logger.v("MapFragment.onStop()");

        // Stores the camera position so it can be restored later. It is submitted before the map
        // view is stopped, through the usual map-ready path.
        runWithMapboxMap((activity, mapboxMap) -> {
            int guideMapId = ElbedorBuildConfig.getGuideBundledMapId();
            DownloadedMap guideMap;

            // Only guide builds look up their bundled map. If that map is not found, guideMap
            // stays null and the position is saved without any check.
            if (ElbedorBuildConfig.isGuideApp()) {
                guideMap = MapManager.getInstance().getDownloadedMap(guideMapId);
            } else {
                guideMap = null;
            }

            CameraPosition cameraPosition = mapboxMap.getCameraPosition();

            // In a guide build, a camera position is kept only if its target lies inside the guide
            // map. For example, a target outside the bundled map is not written, so the last saved
            // position inside it is kept.
            if (guideMap == null || (cameraPosition.target != null && guideMap.covers(new GeoPoint(cameraPosition.target)))) {
                PreferenceHelper.getInstance(getContext()).setMapCameraPosition(cameraPosition);
            }
        });

        super.onStop();

        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        Logger.v("MapFragment.onDestroyView()");
        if (mapView != null) {
            // The map view is destroyed together with the fragment's view, not in onDestroy.
            mapView.onDestroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
            // Cleared so that loadAd, which checks for null, does nothing after the view is gone.
            bannerAdView = null;
        }

        // These helpers are created only in the map-ready callback; if the map never became ready
        // they are still null and are skipped.
        if (mapSuggestionHelper != null) {
            mapSuggestionHelper.stop();
        }
        if (mapboxMapHelper != null) {
            mapboxMapHelper.destroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.v("MapFragment.onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        final FragmentActivity activity = getActivity();

        // Clicks that arrive after the fragment is detached are ignored.
        if (activity == null) {
            return;
        }

        if (view.getId() == R.id.fabLocation) {
            // Locating starts only when the permission helper returns true.
            if (RuntimePermissionHelper.requestLocationPermission(activity)) {
                startLocating();
            }
        } else if (view.getId() == R.id.tvClearSearchResults) {
            clearSearchResultPins();
        } else if (view.getId() == R.id.fabMap) {
            showMapSuggestions();
        } else if (view.getId() == R.id.cvCallout && activity instanceof MapActivity) {
            Place place = placeCalloutView.getSelectedPlace();
            ((MapActivity) activity).launchPlaceScreen(place);
        }
    }

    /**
     * Switches the helper to its next lock mode. When that leaves the lock OFF while some provider
     * exists but is disabled, a dialog asks the user to turn on location.
     */
    public void startLocating() {
        if (mapboxMapHelper == null) {
            return;
        }
        LocationLockMode locationLockMode = mapboxMapHelper.toggleLocationLock();
        // If the mode has just been switched to OFF...
        if (locationLockMode == LocationLockMode.LOCATION_LOCK_OFF) {
            // ...and there is at least one location service available that is disabled -> show dialog
            if ((isGpsAvailable() && isGpsDisabled())
                    || (isNetworkServiceAvailable() && isNetworkServiceDisabled())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Opens the system location-source settings in a new task.
                DialogInterface.OnClickListener onSystemSettingsLinkClickListener = (dialog, id) -> {
                    Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viewIntent);
                };
                String appName = ElbedorRuntimeHelper.getAppName();

                builder
                        .setMessage(getResources().getString(R.string.please_enable_location, appName))
                        .setCancelable(false)
                        .setPositiveButton(R.string.please_enable_location_enable, onSystemSettingsLinkClickListener)
                        .setNegativeButton(R.string.cancel,
                                (dialog, id) -> {
                                    dialog.cancel();
                                    // After cancelling, if neither provider is both present and
                                    // enabled, the lock is set to OFF.
                                    if ((!isGpsAvailable() || isGpsDisabled())
                                            && (!isNetworkServiceAvailable() || isNetworkServiceDisabled())) {
                                        setLocationLock(LocationLockMode.LOCATION_LOCK_OFF);
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * True only if the device lists the provider; it says nothing about whether the provider is
     * enabled. Without a LocationManager it returns false.
     */
    private boolean isServiceAvailable(String serviceString) {
        if (locationManager == null) {
            return false;
        }
        // Linear scan of every provider name, compared exactly.
        for (String serviceStringFromSystem : locationManager.getAllProviders()) {
            if (serviceString.equals(serviceStringFromSystem)) {
                return true;
            }
        }
        return false;
    }

    private boolean isServiceDisabled(String serviceString) {
        // A missing LocationManager counts as disabled. Combined with isServiceAvailable, a
        // provider is usable only when it is available and not disabled.
        return (locationManager == null) || (!locationManager.isProviderEnabled(serviceString));
    }

    private boolean isGpsAvailable() {
        return isServiceAvailable(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkServiceAvailable() {
        return isServiceAvailable(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGpsDisabled() {
        return isServiceDisabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkServiceDisabled() {
        return isServiceDisabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Hiding finishes asynchronously. The layout, the flag, the ad and the map button are updated
     * in the visibility callback, after the callout is gone.
     */
    @Override
    public void hidePlaceInfo() {
        placeCalloutView.hidePlaceInfo(new PlaceCalloutView.OnVisibilityChangedListener() {
            @Override
            public void visibilityChanged() {
                sPlaceCallout.setVisibility(View.GONE);
                // Clearing the flag before loadAd lets the next loaded ad become visible.
                bottomCalloutActive = false;
                loadAd();
                // The map button returns only if a suggestion has arrived; otherwise it stays
                // hidden.
                if (lastMapSuggestion != null) {
                    showFabMap();
                }
            }
        });
    }

    @Override
    public void showPlaceInfo(Place place) {
        // The map button and the banner give way to the callout. The flag keeps a banner that
        // loads later hidden while the callout is open.
        hideFabMap();
        sPlaceCallout.setVisibility(View.VISIBLE);
        bottomCalloutActive = true;
        bannerAdView.setVisibility(View.GONE);
        placeCalloutView.showPlaceInfo(place, null);
    }

    /**
     * Refreshes the callout only when a place is already selected, so a closed callout is never
     * opened by an update.
     */
    public void updatePlaceInfo(Place place) {
        if (placeCalloutView.getSelectedPlace() != null) {
            showPlaceInfo(place);
        }
    }

    @Override
    public void addSelectionMarker(LatLng position) {
        // Does nothing before the map is ready.
        if (mapboxMapHelper != null) {
            mapboxMapHelper.addSelectionMarker(position);
        }
    }

    @Override
    public void removeSelectionMarker() {
        if (mapboxMapHelper != null) {
            mapboxMapHelper.removeSelectionMarker();
        }
    }

    @Override
    public boolean onSymbolClicked(Symbol symbol) {
        // Returning true means the click was handled; before the map is ready it returns false.
        if (mapboxMapHelper != null) {
            mapboxMapHelper.onSymbolClicked(symbol);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void mapSuggestionUnavailable() {
        hideFabMap();
    }

    @Override
    public void mapSuggestionAvailable(MapSuggestion mapSuggestion) {
        Logger.d("MapFragment.mapSuggestionAvailable(" + mapSuggestion + ")");
        lastMapSuggestion = mapSuggestion;

        FragmentActivity activity = requireActivity();

        // The button is hidden before it is re-styled; it is shown again at the end only if no
        // place is selected.
        if (fabMap.isOrWillBeShown()) {
            hideFabMap();
        }

        if (mapSuggestion.getShouldPreferAvailableMaps()) {
            // A ColorStateList with one empty state set matches every state, so the button uses
            // one tint in all states.
            fabMap.setBackgroundTintList(new ColorStateList(
                    new int[][]{
                            new int[]{}
                    },
                    new int[]{
                            ContextCompat.getColor(activity, R.color.elbedor_turquoise)
                    }
            ));
            fabMap.setImageResource(R.drawable.ic_map_to_download);
        } else {
            // When available maps are not preferred, only the first nearby downloaded map decides
            // the style: an SD-missing look if its media is missing, otherwise a plain downloaded
            // look.
            DownloadedMap downloadedMap = mapSuggestion.getNearbyDownloadedMaps().get(0);

            if (downloadedMap.getStatus() == DownloadedMap.Status.MEDIA_MISSING) {
                fabMap.setBackgroundTintList(new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                ContextCompat.getColor(activity, R.color.fab_background_sd_missing)
                        }
                ));
                fabMap.setImageResource(R.drawable.ic_missing_sd_fab);
            } else {
                fabMap.setBackgroundTintList(new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                ContextCompat.getColor(activity, android.R.color.white)
                        }
                ));
                fabMap.setImageResource(R.drawable.ic_map_downloaded);
            }
        }

        // While the place callout is open, the button stays hidden; hidePlaceInfo shows it again
        // later.
        if (placeCalloutView.getSelectedPlace() == null) {
            showFabMap();
        }
    }

    private void hideFabMap() {
        // The spacer collapses only after the hide animation ends, so the layout does not jump
        // while the button is still visible.
        fabMap.hide(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton fab) {
                spacerFabMap.setVisibility(View.GONE);
            }
        });
    }

    private void showFabMap() {
        // The spacer is made visible before showing the button, so the space exists when the
        // button appears.
        spacerFabMap.setVisibility(View.VISIBLE);
        fabMap.show();
    }

    /**
     * Returns true when a back press was used to close the callout, so the caller should not
     * handle it further.
     */
    public boolean onBackPressed() {
        if (placeCalloutView.getVisibility() == View.VISIBLE) {
            removeSelectionMarker();
            hidePlaceInfo();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called only from the helper's location callbacks, so mapboxMapHelper is non-null here.
     */
    private void updateLocationIcon(boolean geolocationSearching) {
        // Without any GPS or network provider on the device, the button is hidden entirely.
        if (!isGpsAvailable() && !isNetworkServiceAvailable()) {
            fabLocation.hide();
        } else {
            boolean geolocationAvailable = (isGpsAvailable() && !isGpsDisabled()) || (isNetworkServiceAvailable() && !isNetworkServiceDisabled());
            int iconResId;

            // Icons per mode: LOCATION shows active, ROTATION shows compass, and other modes show
            // plain. While searching, locked modes show the searching icon instead, and every mode
            // shows the off icon when no provider is usable. For example, LOCATION with GPS
            // enabled and a stale fix gives the searching icon.
            switch (mapboxMapHelper.getLocationLockMode()) {
                case LOCATION_LOCK_LOCATION:
                    iconResId = geolocationAvailable ? (geolocationSearching ? R.drawable.ic_action_location_searching : R.drawable.ic_action_location_active) : R.drawable.ic_action_location_off;
                    break;
                case LOCATION_LOCK_ROTATION:
                    iconResId = geolocationAvailable ? (geolocationSearching ? R.drawable.ic_action_location_searching : R.drawable.ic_action_location_compass) : R.drawable.ic_action_location_off;
                    break;
                default:
                    iconResId = geolocationAvailable ? R.drawable.ic_action_location : R.drawable.ic_action_location_off;
                    break;
            }
            fabLocation.setImageResource(iconResId);
            fabLocation.show();
        }
    }

    public void showMap(int mapId) {
        // Map ids of zero or below are ignored.
        if (mapId > 0) {
            runWithMapboxMap(new ShowMapProcessor(mapId));
        }
    }

    public void focusPlace(Place place) {
        // Null places are ignored. The camera always animates here, and the place is marked and
        // its callout shown when the move ends.
        if (place != null) {
            runWithMapboxMap(new ShowPlaceProcessor(place, true));
        }
    }

    public void focusMapPlace(Place place) {
        if (place != null) {
            runWithMapboxMap(new ShowMapPlaceProcessor(place, true));
        }
    }

    /**
     * Returns null when the map is not available at call time; see callWithMapboxMapSync.
     */
    public BoundingBox getVisibleBounds() {
        return callWithMapboxMapSync(new MapboxMapCallable<BoundingBox>() {
            @Override
            public BoundingBox call(Activity activity, MapboxMap mapboxMap) {
                return new BoundingBox(mapboxMap.getProjection().getVisibleRegion().latLngBounds);
            }
        }, null);
    }

    /**
     * Returns 0 when the map is not available at call time. The Double result is unboxed on
     * return.
     */
    public double getZoom() {
        return callWithMapboxMapSync(new MapboxMapCallable<Double>() {
            @Override
            public Double call(Activity activity, MapboxMap mapboxMap) {
                return mapboxMap.getCameraPosition().zoom;
            }
        }, 0d);
    }

    private void setLocationLock(LocationLockMode locationLockMode) {
        // Before the map is ready, lock changes are dropped.
        if (mapboxMapHelper != null) {
            mapboxMapHelper.setLocationLockMode(locationLockMode);
        }
    }

    @Override
    public void showClearMapButton() {
        tvClearSearchResults.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideClearMapButton() {
        tvClearSearchResults.setVisibility(View.GONE);
    }

    /**
     * mapId and showBottomBar are passed straight to the helper; before the map is ready, the
     * results are not shown.
     */
    public void showSearchResults(Integer mapId, ArrayList<PlaceAnnotation> placeAnnotations, boolean showBottomBar) {
        if (mapboxMapHelper != null) {
            mapboxMapHelper.displaySearchResultAnnotations(mapId, placeAnnotations, showBottomBar);
        }
    }

    private void clearSearchResultPins() {
        if (mapboxMapHelper != null) {
            mapboxMapHelper.clearSearchResultAnnotations();
        }
    }

    /**
     * Never returns null: a new list with a copy of the current annotations, or an empty list when
     * there are no results or no map yet.
     */
    public ArrayList<PlaceAnnotation> getSearchResults() {
        if (mapboxMapHelper != null) {
            SearchPlaceAnnotationInvocation spai = mapboxMapHelper.getSearchResultInvocation();
            if (spai != null) {
                return new ArrayList<>(spai.getAnnotations());
            }
        }
        return new ArrayList<>();
    }

    /**
     * 0 means no search is shown, the search had no map id, or the map is not ready.
     */
    public int getSearchMapId() {
        if (mapboxMapHelper != null) {
            SearchPlaceAnnotationInvocation spai = mapboxMapHelper.getSearchResultInvocation();
            if (spai != null) {
                Integer mapId = spai.getMapId();
                if (mapId != null) {
                    return mapId;
                }
            }
        }
        return 0;
    }

    /**
     * Whether the last loadAd asked for a banner. onAdLoaded uses it, together with
     * bottomCalloutActive, to decide if a loaded banner is shown.
     */
    private boolean shouldAdViewBeShown;

    /**
     * Lock shared by loadAd and the two ad callbacks, so the flag and the banner's visibility are
     * changed together.
     */
    private final Object adViewSync = new Object();

    @Override
    public void loadAd() {
        Logger.d("loadAd()");
        if (bannerAdView != null) {
            // When the app feature manager reports no ads, the flag is cleared and the banner
            // hidden, so a late onAdLoaded keeps it hidden.
            boolean mayShow = !AppFeatureManager.getInstance().hasNoAds();
            if (mayShow) {
                synchronized (adViewSync) {
                    shouldAdViewBeShown = true;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    bannerAdView.loadAd(adRequest);
                }
            } else {
                synchronized (adViewSync) {
                    shouldAdViewBeShown = false;
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAdLoaded() {
        Logger.d("onAdLoaded()");
        synchronized (adViewSync) {
            // Shown only if a banner was requested and nothing covers the bottom. For example, an
            // ad that loads while the callout is open stays GONE; closing the callout calls loadAd
            // again, and that load can then show it.
            int visibility = ((shouldAdViewBeShown) && (!bottomCalloutActive)) ? View.VISIBLE : View.GONE;
            bannerAdView.setVisibility(visibility);
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Logger.w("onAdFailedToLoad(" + loadAdError + ")");
        synchronized (adViewSync) {
            // A failed load always hides the banner, whatever the flags say.
            bannerAdView.setVisibility(View.GONE);
        }
    }

}
