/*
 * Maintains the pins drawn on a map and hands them to an OverlayDisplay. Pins come from three
 * sources: saved map objects read from the hub database, search results built off the UI thread by
 * PoiLocationTask, and one selected map object. A ContentObserver reloads the saves whenever the
 * map object, map object label or label tables change. calcAndShowVisibleOverlays merges the
 * sources into overlaysVisible, skips search results whose id belongs to a save, and redraws. Call
 * destroy when the layer is no longer used so the observer is unregistered.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PinsLayer {
	
	/**
	 * Above this zoom level search results are not grouped, so each POI gets its own pin.
	 */
	private static final byte ZOOMLEVEL_MIN_GROUPPINS = 16;
	
	private ContentObserver contentObserver;
	private Context context;
	
	private Overlay selectedOverlay;

	private ArrayList<Overlay> overlaysSaved = new ArrayList<Overlay>();
	private ArrayList<Overlay> overlaysSearchResults = new ArrayList<Overlay>();
	/**
	 * Keyed by Overlay label; getOverlay looks pins up here, and every recalculation rebuilds the
	 * map from scratch.
	 */
	private final java.util.Map<Integer, Overlay> overlaysVisible = new HashMap<Integer, Overlay>();

	/**
	 * POI ids of the saves, used to hide search results for a POI that is already saved.
	 */
	private Set<Long> poiIds = new TreeSet<Long>();

	private OverlayDisplay display;
	/**
	 * Map whose saves are queried and whose id the selected overlay is built for; it starts at 0
	 * and is set by showSavesIfEnabled(int, boolean) and by showPoiOverlay with a nonzero id.
	 */
	private int currentMapId;
	
	
	//Used to generate unique label for Overlays.
	private static int lastLabel = 0;

	
	
	public PinsLayer(Context context, OverlayDisplay display) {
		this.display = display;
		this.context = context;
		init();
	}
	
	
	public void init() {
        Logger.v("PinsLayer", "init");

        this.display = display;

        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one, and change callbacks are delivered there.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.v("PinsLayer", "onChange - selfChange: " + selfChange);
                // Passing false reloads only the saves and keeps the current search results.
                showSavesIfEnabled(false);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Logger.v("PinsLayer",
                        "onChange - selfChange: " + selfChange + " uri: " + uri.toString());
                showSavesIfEnabled(false);
            }
        };

        // Registered with notifyForDescendants set to true, so changes to any row URI below these
        // tables also trigger a reload.
        context.getContentResolver().registerContentObserver(HubDescriptor.MapObject.CONTENT_URI, true,
                contentObserver);
        context.getContentResolver().registerContentObserver(HubDescriptor.MapObjectLabel.CONTENT_URI, true,
                contentObserver);
        context.getContentResolver().registerContentObserver(HubDescriptor.Label.CONTENT_URI, true,
                contentObserver);

        // The first load passes true, so any search results are cleared as well.
        showSavesIfEnabled(true);
    }
	
	
	/**
	 * Without this call the registered observer keeps this layer reachable and keeps reloading
	 * saves on every change.
	 */
	public void destroy() {
		if (contentObserver != null) {
			Logger.v("PinsLayer.destroy", "unregistering content observer ..");
			context.getContentResolver().unregisterContentObserver(contentObserver);
		}
	}

	
	/**
	 * Does not redraw and does not touch selectedOverlay; search results survive unless
	 * clearLocationPoints is true.
	 */
	public void clear(boolean clearLocationPoints) {
		Logger.v("PinsLayer.clear");

		overlaysVisible.clear();
		overlaysSaved.clear();
		poiIds.clear();
		if (clearLocationPoints) {
			overlaysSearchResults.clear();
		}
	}

	/**
	 * Method to use when the full list of visible overlays needs to be drawn on the
	 * map.
	 */
	private void displayOverlays(boolean moveMap) {
		for (Overlay l : overlaysVisible.values()) {
			Logger.d("PinsLayer.displayOverlays", "overlay: " + l.toString());
		}
		
		if (display == null) {
			Logger.d("PinsLayer.displayOverlays", "display is null!");
		} else { 
			display.displayOverlays(overlaysVisible.values(), moveMap);	
		}
	}

	
	/**
	 * Draws an empty set; selectedOverlay stays set and reappears on the next recalculation.
	 */
	public void hideSavesAndPois() {
		this.clear(true);
		this.displayOverlays(false);
	}


	public void showSavesIfEnabled(int mapId, boolean clearLocationPoints) {
		// The map id is stored before the reload so that the query uses the new map.
		this.currentMapId = mapId;
		showSavesIfEnabled(clearLocationPoints);
	}
	
	
	/**
	 * Runs HubDb.querySaves synchronously on the calling thread, then rebuilds and redraws the
	 * visible set.
	 */
	public void showSavesIfEnabled(boolean clearLocationPoints) {
		Logger.v("PinsLayer.showSavesIfEnabled - clearLocationPoints: " + clearLocationPoints);
		
		// clear first
		clear(clearLocationPoints);

		// query for save points
		List<MapObject> saves = HubDb.querySaves(context.getContentResolver(), currentMapId);
		
		for (MapObject save : saves) {
			overlaysSaved.add(save.toOverlay());
			
			// keep list of poi ids also, we don't want to show search results that are
			// also a save point
			if (save.getPoiId() > 0) {
				poiIds.add(save.getPoiId());
			}
		}
		
		calcAndShowVisibleOverlays();
	}

	
	private void calcAndShowVisibleOverlays() {
		this.overlaysVisible.clear();
		
		for (Overlay o : overlaysSaved) {
			overlaysVisible.put(o.getLabel(), o);
		}
		
		for (Overlay o : overlaysSearchResults) {
			// only show search request results that are not added to saves
			if (!poiIds.contains(o.getId())) {
				overlaysVisible.put(o.getLabel(), o);
			}
		}
		
		// If a visible pin sits at exactly the selection's coordinates, that pin is marked
		// selected instead of adding a second one; otherwise the selected overlay itself is added.
		if (selectedOverlay != null && !setOverlaySelectionIfVisible(true)) {
			overlaysVisible.put(selectedOverlay.getLabel(), selectedOverlay);
		}
		
		displayOverlays(false);
	}
	
	
	public void showSelectedMapObject(MapObject mapObject) {
		// Clears the mark on the previously matched visible pin, then builds a new overlay with
		// count 1 for the current map and marks it selected.
		if (selectedOverlay != null) {
			setOverlaySelectionIfVisible(false);
		}
		PoiLocation l = new PoiLocation(mapObject.getId(), mapObject.getLatitude(), mapObject.getLongitude(), 1, mapObject.getName(),mapObject.getAddressLocation());
		this.selectedOverlay = l.toOverlay(currentMapId);
		this.selectedOverlay.setSelected(true);
		calcAndShowVisibleOverlays();
	}

	
	/**
	 * Does nothing when no object is selected.
	 */
	public void hideSelectedMapObject() {
		if (selectedOverlay != null) {
			setOverlaySelectionIfVisible(false);
			this.selectedOverlay = null;
			calcAndShowVisibleOverlays();
		}
	}

	
	
	/*
	 * Sets the selection state of the visible overlay at the position of the selected overlay.
	 * Returns false if no such overlay is visible on the map.
	 */
	public boolean setOverlaySelectionIfVisible(boolean select) {
		// Lat and lng are compared with exact double equality, and only the first match changes;
		// selectedOverlay must not be null, and the callers here check that first.
		for (Overlay overlay : overlaysVisible.values()) {
			if (overlay.getLat() == selectedOverlay.getLat() && overlay.getLng() == selectedOverlay.getLng()) {
				overlay.setSelected(select);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Method to use when a POI overlay needs to be drawn on the map and not a
	 * specific category
	 * 
	 * @param bundle
	 *            contains the string to be searched
	 * @param zoomLevel
	 *            zoom level when query is requested
	 * @param accuracyPixel
	 *            grouping accuracy, negative to fit the map to the results
	 * @param mapId
	 *            map to search in
	 */
	public void showPoiOverlay(Bundle bundle, int zoomLevel, double accuracyPixel, int mapId) {
		Logger.v("PinsLayer.showPoiOverlay");

		if (bundle != null) {
			String query = bundle.getString("query");

			// cancel previous running query
			if(lastTask != null) {lastTask.cancel(true);}

			// A mapId of 0 starts no search, but a running one has already been cancelled above.
			if (mapId != 0) {
				currentMapId=mapId;

				// process only if we have opened a Map
				PoiLocationTask task = new PoiLocationTask(mapId, query, zoomLevel, accuracyPixel);
				// Kept so the next call can cancel it; a cancelled AsyncTask never reaches
				// onPostExecute, so its results are never applied.
				lastTask = task;
				lastTask.execute();
			}
		}
	}

	private PoiLocationTask lastTask;

	/**
	 * Runs the search on a background thread, optionally moves the camera to fit all results,
	 * groups nearby hits into single pins when zoomed out, and converts them to overlays.
	 * onPostExecute then installs them on the UI thread. zoomLevel and accuracyPixel may be
	 * overwritten by the camera fit.
	 */
	private class PoiLocationTask extends AsyncTask<Object, Object, Boolean> {

		private int mapId;
		private String query;
		
		private int zoomLevel;
		private double accuracyPixel;
		private ArrayList<Overlay> searchResults;

		public PoiLocationTask(int mapId, String query, int zoomLevel, double accuracyPixel) {
			this.mapId = mapId;
			this.query = query;

			this.zoomLevel = zoomLevel;
			this.accuracyPixel = accuracyPixel;
		}
		

		@Override
		protected Boolean doInBackground(Object... params) {
			Logger.v("PoiLocationTask.doInBackground");
			
			List<SortedPoi> pois = null;
			List<PoiLocation> poiLocations = null;
			try {
				// Cancellation is checked between steps so a search that has been superseded stops
				// early.
				if (isCancelled()) {return false;}

				PoiProvider provider = PoiProvider.getInstance(context);

				pois = provider.processSearchRequest(query, mapId);

				if (isCancelled()) {return false;}
			} catch (NotAvailableException e) {
				GoogleAnalyticsTracking.exception(e, false);
				Logger.e("PoiLocationTask.doInBackground", e);
				return false;
			}
			
			if (pois == null) {
				return false; // there was an error fetching the result
			} else {
				double accuracyMeters;
				// a negative accuracy means the map has to be fitted to the search results
				if (this.accuracyPixel < 0.0) {
					// we have to recalculate the bounds of all search results for the map
					double minLat = Double.MAX_VALUE;
					// Bounds start at the opposite extremes so the first POI sets all four.
					double maxLat = -Double.MAX_VALUE;
					double minLng = Double.MAX_VALUE;
					double maxLng = -Double.MAX_VALUE;

					for (SortedPoi poi : pois) {
						double poiLat = poi.poi.getLatitude();
						if (poiLat < minLat) {minLat = poiLat;}
						if (poiLat > maxLat) {maxLat = poiLat;}

						double poiLng = poi.poi.getLongitude();
						if (poiLng < minLng) {minLng = poiLng;}
						if (poiLng > maxLng) {maxLng = poiLng;}
					}

					// see how the map view has to be adjusted
					CamProperties camProperties = display.getCamPropertiesForRectangle(minLat, maxLat, minLng, maxLng);
					// When a fitting view exists, the zoom and accuracy are replaced by those for
					// that view, so the grouping below uses the fitted zoom.
					if (camProperties != null) {
						this.zoomLevel = (int) camProperties.getZoom();
						this.accuracyPixel = display.getAccuracyForZoomlevel(this.zoomLevel);

						// move the map so that all results are shown
						display.displayMap(camProperties);
					}
				}

				// Above zoom 16 grouping is off. At 16 or below, accuracyPixel is multiplied by
				// 160 × device density truncated to int; for example, accuracy 2 at density 2.0
				// gives dpcm 320 and 640 meters.
				if (this.zoomLevel > ZOOMLEVEL_MIN_GROUPPINS) {
					accuracyMeters = 0;
				} else {
					int dpcm = (int) (160.0 * CityMaps2GoApplication.get().getDeviceDensity());
					//pixel to accuracy in meter
					accuracyMeters = accuracyPixel * dpcm;
				}

				Logger.d("PoiLocationTask.doInBackground", "getting pois with accuracy " + accuracyMeters);

				poiLocations = new ArrayList<PoiLocation>();

				// Each POI is keyed by a grid cell of size accuracyMeters. POIs in the same cell
				// merge into one pin at their mean position, with the first POI's id, the count,
				// all names concatenated, and an address only when the cell holds a single POI.
				if (accuracyMeters != 0) {
					HashMap<ApproximatePosition, List<SortedPoi>> groupedPois = new HashMap<ApproximatePosition, List<SortedPoi>>();
					for (SortedPoi poi : pois) {
						if (isCancelled()) {return false;}

						ApproximatePosition poiKey = new ApproximatePosition(poi.poi.getLatitude(), poi.poi.getLongitude(), accuracyMeters);
						if (groupedPois.containsKey(poiKey)) {
							groupedPois.get(poiKey).add(poi);
						} else {
							List<SortedPoi> singletonList = new ArrayList<SortedPoi>();
							singletonList.add(poi);
							groupedPois.put(poiKey, singletonList);
						}
					}

					// HashMap iteration gives the grouped pins in no particular order.
					for (ApproximatePosition poiKey : groupedPois.keySet()) {
						if (isCancelled()) {return false;}

						List<SortedPoi> poiList = groupedPois.get(poiKey);
						long uniqueid = poiList.get(0).poi.getId();
						double lat = 0;
						double lon = 0;
						int count = poiList.size();
						String label = "";
						AddressLocation address = null;
						
						if(poiList.size() == 1) {
							address = poiList.get(0).address;
						}
						
						for (SortedPoi poi : poiList) {
							lat += poi.poi.getLatitude();
							lon += poi.poi.getLongitude();
							label += poi.poi.getName();
						}
						lat /= poiList.size();
						lon /= poiList.size();
						poiLocations.add(new PoiLocation(uniqueid, lat, lon, count, label, address));
					}
				} else {
					// Without grouping, each POI becomes its own pin with count 1.
					for (SortedPoi poi : pois) {
						poiLocations.add(new PoiLocation(poi.poi.getId(), poi.poi.getLatitude(), poi.poi.getLongitude(), 1, poi.poi.getName(), poi.address));
					}
				}
				
				if (isCancelled()) {return false;}
			}
			
			if (isCancelled()) {return false;}

			// process and store converted search result for later drawing (overlapping with saves
			// has to be calculated)
			searchResults = new ArrayList<Overlay>();
			for (PoiLocation poiLocation : poiLocations) {
				if (isCancelled()) {return false;}

				Overlay ovl = poiLocation.toOverlay(mapId);

				searchResults.add(ovl);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the previous search results stay on the map.
			if (!result) {
				NotificationHelper.showError(R.string.common_error_occured, context);
			} else {
				// Replaces the earlier results instead of merging, so only the latest search is
				// shown next to the saves.
				overlaysSearchResults = searchResults;
				calcAndShowVisibleOverlays();
			}
		}


		/**
		 * Grid cell key: the position in meters from GeographyHelper.latLngToMeters, divided by
		 * the accuracy and rounded. For example, x = 1234 m at accuracy 500 gives cell 2, the same
		 * cell as 1100 m.
		 */
		private class ApproximatePosition {
			private long approxMetersX;
			private long approxMetersY;

			public ApproximatePosition(double lat, double lon, double accuracy) {
				Pair<Double, Double> positionMeters = GeographyHelper.latLngToMeters(lat, lon);
				this.approxMetersX = Math.round(positionMeters.first / accuracy);
				this.approxMetersY = Math.round(positionMeters.second / accuracy); 
			}

			@Override
			public boolean equals(Object other) {
				if (!(other instanceof ApproximatePosition)) {
					return false;
				}
				ApproximatePosition position = (ApproximatePosition) other;
				return approxMetersX == position.approxMetersX && approxMetersY == position.approxMetersY;
			}

			@Override
			public int hashCode() {
				// Combines both longs the way Long.hashCode does, so equal cells have equal
				// hashes.
				return 31 * (int) (approxMetersX ^ (approxMetersX >>> 32)) + (int) (approxMetersY ^ (approxMetersY >>> 32));
			}
		}
	}


    /**
     * Returns null when no visible pin has that label.
     */
    public Overlay getOverlay(int label) {
    	return overlaysVisible.get(label);
    }
	

	/**
	 * Counter shared by all PinsLayer instances; the first call returns 1, and each later call
	 * returns the next integer.
	 */
	public static int getNewLabel() {
		lastLabel++;
		return lastLabel;
	}



}
