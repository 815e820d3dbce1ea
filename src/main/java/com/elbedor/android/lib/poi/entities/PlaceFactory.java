package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.requests.PoiDataRequest;
import com.elbedor.android.lib.hub.responses.PoiDataResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Makes places: of the type a parcel or row names, for a user pin, from the hub's data, and from
 * the hub's local store.
 */
public class PlaceFactory implements Parcelable.Creator<Place> {

	public interface PlaceLoadedListener {
		void placeLoaded(Place place);

		void placeLoadFailed(ExecutionException e);
	}

	/** Stores a place that a load brought from the hub. */
	public interface PersistPlaceListener {
		void persistPlace(Place place, ContentResolver contentResolver);
	}

	private static final String NOT_DELETED = " AND places.deleted=0";

	public PlaceFactory() {
	}

	@Override
	public Place createFromParcel(Parcel in) {
		Place.Type type = Place.Type.valueOf(in.readString());
		switch (type) {
			case ADDR:
				return new AddressPlace(in, type);
			case PRIVATE:
				return new PrivatePlace(in, type);
			default:
				return new PoiPlace(in, type);
		}
	}

	@Override
	public Place[] newArray(int size) {
		return new Place[size];
	}

	private static Place fromCursor(Cursor c) {
		switch (Place.Type.valueOf(c.getString(Place.COLUMN_TYPE))) {
			case ADDR:
				return new AddressPlace(c);
			case PRIVATE:
				return new PrivatePlace(c);
			default:
				return new PoiPlace(c);
		}
	}

	public static Place createUserPin(String name, double lat, double lng, ContentResolver cr) {
		return new PrivatePlace(name, lat, lng, cr);
	}

	/** The hub's place, with what the local store has of it. */
	public static Place createFromHubPlace(HubPlace hubPlace, ContentResolver cr) {
		switch (hubPlace.getType()) {
			case ADDR:
				return new AddressPlace(hubPlace, cr);
			case PRIVATE:
				return new PrivatePlace(hubPlace, cr);
			default:
				return new PoiPlace(hubPlace, cr);
		}
	}

	/** A point of interest of a downloaded map's search index. */
	public static Place createFromSearchIndex(MapObjectIndexable record, int offlineCategoryId, String locationDescription) {
		return new PoiPlace(record, offlineCategoryId, locationDescription);
	}

	/** A place row with its saved state and note (ProjectionWithUserPlacesUserPlaceAttributes). */
	static Cursor queryById(ContentResolver cr, long id) {
		return cr.query(HubContract.Places.buildUserPlacesUri(), HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection,
				"places._id=?", new String[] { String.valueOf(id) }, null);
	}

	private static ArrayList<Place> query(ContentResolver cr, String selection, String... selectionArgs) {
		ArrayList<Place> places = new ArrayList<>();
		Cursor c = cr.query(HubContract.Places.buildUserPlacesUri(), HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection,
				selection + NOT_DELETED, selectionArgs, null);
		try {
			while (c.moveToNext()) {
				places.add(fromCursor(c));
			}
		} finally {
			c.close();
		}
		return places;
	}

	private static Place queryFirst(ContentResolver cr, String selection, long value) {
		ArrayList<Place> places = query(cr, selection, String.valueOf(value));
		return places.isEmpty() ? null : places.get(0);
	}

	private static Place queryByLocalId(ContentResolver cr, long id) {
		return queryFirst(cr, "places._id=?", id);
	}

	/** The stored place of that unique id, or null; mapId is not needed for the local store. */
	public static Place queryByUniqueId(ContentResolver cr, Long uniqueId, Integer mapId) {
		return queryFirst(cr, "places.uniqueId=?", uniqueId);
	}

	/** The places of the list of that local id. */
	public static ArrayList<Place> queryByList(ContentResolver cr, long listId) {
		return query(cr, "places._id IN (SELECT placeId FROM listplaces WHERE listId=? AND deleted=0)", String.valueOf(listId));
	}

	public static Collection<Place> querySaved(ContentResolver cr) {
		return query(cr, HubContract.Places.SELECTION_SAVED);
	}

	public static int queryGlobalSaveCount(ContentResolver cr) {
		return count(cr, HubContract.Places.SELECTION_SAVED);
	}

	/** How many saved places have a note. */
	public static int queryGlobalNoteCount(ContentResolver cr) {
		return count(cr, HubContract.Places.SELECTION_SAVED + " AND LENGTH(userplaceattributes.note) > 0");
	}

	private static int count(ContentResolver cr, String selection) {
		Cursor c = cr.query(HubContract.Places.buildUserPlacesUri(), new String[] { "COUNT(*)" }, selection + NOT_DELETED, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Loads the place of that unique id, else of that hub id, on the executor, and tells the
	 * listener on the main thread: from the local store, else (by unique id) from the hub's place
	 * data, handed to the persist listener to be stored first.
	 */
	public static void loadByUniqueIdAsync(Long uniqueId, Long hubId, Integer mapId, ContentResolver cr,
			PlaceLoadedListener listener, PersistPlaceListener persistListener, Executor executor) {
		loadAsync(() -> {
			Place place = uniqueId != null ? queryByUniqueId(cr, uniqueId, mapId) : null;
			if (place == null && hubId != null) {
				place = queryFirst(cr, "places.hubId=?", hubId);
			}
			if (place == null && uniqueId != null) {
				RequestFuture<PoiDataResponse> future = RequestFuture.newFuture();
				List<HubPlace> pois = ElbedorHub.getInstance().queryAndWait(
						new PoiDataRequest(Collections.singletonList(uniqueId), future, future), future).getPois();
				if (pois != null && !pois.isEmpty()) {
					place = createFromHubPlace(pois.get(0), cr);
					if (persistListener != null) {
						persistListener.persistPlace(place, cr);
					}
				}
			}
			return place;
		}, "uniqueId=" + uniqueId + ", hubId=" + hubId, listener, executor);
	}

	public static void loadByLocalIdAsync(long id, ContentResolver cr, PlaceLoadedListener listener, Executor executor) {
		loadAsync(() -> queryByLocalId(cr, id), "id=" + id, listener, executor);
	}

	private static void loadAsync(Callable<Place> load, String what, PlaceLoadedListener listener, Executor executor) {
		Handler main = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			Place place = null;
			ExecutionException failure = null;
			try {
				place = load.call();
				if (place == null) {
					failure = new ExecutionException("no stored place with " + what, null);
				}
			} catch (Exception e) {
				failure = new ExecutionException(e);
			}
			Place loaded = place;
			ExecutionException failed = failure;
			main.post(() -> {
				if (failed == null) {
					listener.placeLoaded(loaded);
				} else {
					listener.placeLoadFailed(failed);
				}
			});
		});
	}
}
