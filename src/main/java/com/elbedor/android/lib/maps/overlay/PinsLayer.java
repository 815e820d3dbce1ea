/*
 * Keeps the set of POI pin overlays shown on a map and pushes it to an OverlayDisplay. Saved
 * places are read from the content resolver and reloaded whenever the places content URI changes,
 * search results arrive through setSearchResults, and a selected place arrives through
 * setSelectedPoi. Each change rebuilds overlaysVisible, keyed by overlay label, in a fixed order:
 * saves first, then search results whose id is not a saved id, then the selected pin when no
 * visible pin lies at its exact coordinates. The constructor registers an observer, so destroy is
 * needed to unregister it.
 */
package com.elbedor.android.lib.maps.overlay;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PinsLayer {
	private Context context;
	private ContentObserver contentObserver;

	/**
	 * The map id given to saved-place overlays and the selected pin; it stays 0 until
	 * clearAndReload(int, boolean) sets it.
	 */
	private int currentMapId;

	/**
	 * A static counter shared by every PinsLayer. getNewLabel pre-increments it, so the first
	 * label is 1 and labels keep rising for the life of the process.
	 */
	private static int lastLabel = 0;

	// overlays of saved places - always shown
	private ArrayList<Overlay> overlaysForSaves = new ArrayList<>();

	// POI search results
	// initially not filled - on search results display
	private ArrayList<Overlay> overlaysForSearchResults = new ArrayList<>();

	// all currently displayed overlays
	private final Map<Integer, Overlay> overlaysVisible = new HashMap<>();

	// list of unique ids of saved places - used to prevent duplicates
	private Set<Long> uniqueIdsOfSaves = new TreeSet<>();

	// overlay instance of selected POI
	// initially null - on selected POI display
	private Overlay selectedOverlay;


	/**
	 * When this is null, displayVisibleOverlays draws nothing.
	 */
	private OverlayDisplay display;

	public PinsLayer(Context context, OverlayDisplay display) {
		this.display = display;
		this.context = context;

		init();
	}

	public void init() {
		Logger.v("PinsLayer", "init");

		// A Handler built with no Looper binds to the calling thread's looper, so init must run on
		// a looper thread, and onChange callbacks arrive on that thread.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Logger.v("PinsLayer", "onChange - selfChange: " + selfChange);
				// Reloads the saves but keeps the current search results, so editing saved places
				// does not wipe out a search.
				clearAndReload(false);
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				Logger.v("PinsLayer", "onChange - selfChange: " + selfChange + " uri: " + uri.toString());
				clearAndReload(false);
			}
		};

		// Passing true also reports changes to URIs below the places URI.
		context.getContentResolver().registerContentObserver(HubContract.Places.getContentUri(), true, contentObserver);

		clearAndReload(true);
	}

	/**
	 * Only unregisters the observer; the overlays stay in memory and nothing is redrawn.
	 */
	public void destroy() {
		if (contentObserver != null) {
			Logger.v("PinsLayer.destroy", "unregistering content observer ..");
			context.getContentResolver().unregisterContentObserver(contentObserver);
		}
	}

	/**
	 * Search results are cleared only on request, while saves, their id set and the visible map
	 * are always emptied for the reload to refill. The selected overlay is kept.
	 */
	private void clearAll(boolean clearSearchResults) {
		Logger.v("PinsLayer.clearAll");
		if (clearSearchResults) overlaysForSearchResults.clear();
		overlaysVisible.clear();
		overlaysForSaves.clear();
		uniqueIdsOfSaves.clear();
	}

	private void displayVisibleOverlays(boolean moveMap) {
		if (display != null) {
			display.displayOverlays(overlaysVisible.values(), moveMap);
		}
	}

	public void hideAll() {
		Logger.v("PinsLayer.hideAll");

		clearAll(true);
		displayVisibleOverlays(false);
	}

	public boolean isDisplayingSearchResults() {
		return !overlaysForSearchResults.isEmpty();
	}

	/**
	 * Sets the map id before reloading, so the rebuilt saved overlays carry the new map. Kept
	 * search results and the selected overlay keep the map id they were built with.
	 */
	public void clearAndReload(int mapId, boolean clearSearchResults) {
		Logger.v("PinsLayer.clearAndReload");

		currentMapId = mapId;
		clearAndReload(clearSearchResults);
	}

	private void clearAndReload(boolean clearSearchResults) {
		clearAll(clearSearchResults);

		Collection<Place> saves = PlaceFactory.querySaved(context.getContentResolver());

		for (Place save : saves) {
			overlaysForSaves.add(save.toOverlay(currentMapId));

			// Ids of 0 or less are not recorded, so such saves never hide a search result.
			if (save.getUniqueId() > 0) uniqueIdsOfSaves.add(save.getUniqueId());
		}

		updateVisibleOverlaysAndDisplay();
	}

	/**
	 * Entries are keyed by label, and a later put with the same label replaces an earlier one, so
	 * the order of the loops decides which overlay wins.
	 */
	private void updateVisibleOverlaysAndDisplay() {
		overlaysVisible.clear();

		// first care about currently saved places
		for (Overlay o : overlaysForSaves) {
			overlaysVisible.put(o.getLabel(), o);
		}

		// then care about retrieved ones that do not match the currently saved ones
		for (Overlay o : overlaysForSearchResults) {
			// For example, a search result with id 42 is skipped when a saved place has unique id
			// 42, which leaves only the saved pin shown.
			if (!uniqueIdsOfSaves.contains(o.getId())) {
				overlaysVisible.put(o.getLabel(), o);
			}
		}

		// when no visible overlay matches the selected place, then display selected place
		if (selectedOverlay != null && !updateSelectedOverlaySelectionState(true)) {
			overlaysVisible.put(selectedOverlay.getLabel(), selectedOverlay);
		}
		displayVisibleOverlays(false);
	}

	/**
	 * The old matching pin is unmarked while selectedOverlay still holds the old coordinates,
	 * before the field is replaced or cleared.
	 */
	public void setSelectedPoi(Place place) {
		Logger.v("PinsLayer.setSelectedPoi(" + place + ")");

		if (place == null) {
			if (selectedOverlay != null) {
				updateSelectedOverlaySelectionState(false);
				selectedOverlay = null;
			}
		}
		else {
			if (selectedOverlay != null) {
				updateSelectedOverlaySelectionState(false);
				selectedOverlay = null;
			}

			// A count of 1 keeps the selected pin ungrouped, and its caption is the place's
			// localized name.
			MapAnnotation selectedAnnotation = new MapAnnotation(place.getUniqueId(), place.getLat(), place.getLng(), 1, place.getLocalizedName());
			selectedOverlay = selectedAnnotation.toOverlay(currentMapId);
			selectedOverlay.setSelected(true);
		}

		updateVisibleOverlaysAndDisplay();
	}

	/**
	 * A null list or a mapID of 0 changes nothing. Otherwise the list is kept by reference, and
	 * the mapID is used only for that check.
	 */
	public void setSearchResults(ArrayList<Overlay> overlays, boolean zoomout, int mapID) {
		Logger.v("PinsLayer.setSelectedPoi");

		if (overlays != null && mapID != 0) {
			overlaysForSearchResults = overlays;

			if (zoomout) {
				// These opening values let the first result set all four bounds. For example,
				// results at lat 10 and 12 give minLat 10 and maxLat 12. An empty list passes
				// these opening values on unchanged.
				double minLat = Double.MAX_VALUE;
				double maxLat = -Double.MAX_VALUE;
				double minLng = Double.MAX_VALUE;
				double maxLng = -Double.MAX_VALUE;

				for (Overlay overlay : overlaysForSearchResults) {
					double poiLat = overlay.getLat();
					if (poiLat < minLat) {
						minLat = poiLat;
					}
					if (poiLat > maxLat) {
						maxLat = poiLat;
					}

					double poiLng = overlay.getLng();
					if (poiLng < minLng) {
						minLng = poiLng;
					}
					if (poiLng > maxLng) {
						maxLng = poiLng;
					}
				}

				// The camera is computed on a pool thread and the map moves in onPostExecute,
				// while a null result leaves the camera as it is. The array order minLat, maxLat,
				// minLng, maxLng matches params[0] to params[3].
				new AsyncTask<Double, Void, CamProperties>() {
					@Override
					protected CamProperties doInBackground(Double... params) {
						return display.getCamPropertiesForRectangle(params[0], params[1], params[2], params[3]);
					}

					@Override
					protected void onPostExecute(CamProperties props) {
						if (props != null) {
							display.displayMap(props);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Double[]{minLat, maxLat, minLng, maxLng});
			}

			// Runs without waiting for the camera task, so the pins can be drawn before the map
			// moves.
			updateVisibleOverlaysAndDisplay();
		}
	}

	public Overlay getOverlay(int label) {
		return overlaysVisible.get(label);
	}

	public static int getNewLabel() {
		return ++lastLabel;
	}

	/**
	 * Requires selectedOverlay to be non-null. The match found can be selectedOverlay itself once
	 * it is visible.
	 */
	private boolean updateSelectedOverlaySelectionState(boolean selected) {
		boolean result = false;

		// find overlay
		Overlay matchingOverlay = findVisibleOverlayAt(selectedOverlay.getLat(), selectedOverlay.getLng());

		// when found - adjust
		if (matchingOverlay != null) {
			matchingOverlay.setSelected(selected);
			result = true;
		}

		return result;
	}

	private Overlay findVisibleOverlayAt(double lat, double lng) {
		Overlay result = null;

		for (Overlay o : overlaysVisible.values()) {
			// Uses exact double equality, so pins a tiny distance apart do not match. When several
			// pins match, the first one in HashMap iteration order wins.
			if (o.getLat() == lat && o.getLng() == lng) {
				result = o;
				break;
			}
		}

		return result;
	}
}
