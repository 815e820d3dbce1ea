/*
 * Writes the search index files of map 1 into the app's files folder under maps/1, then records
 * that folder as an installed download, so the app finds the map installed with searchable places.
 * install needs an app that has been set up, since it reads the map's catalogue entry from
 * MapManager.
 */
package com.elbedor.android.citymaps2go;

import com.algolia.search.Index;
import com.algolia.search.RankingCriteria;
import com.elbedor.algolia.model.BoundaryIndexable;
import com.elbedor.algolia.model.BoundaryIndexableListenser;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.algolia.model.MapObjectListener;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/**
 * Map 1 of the newer catalogue, Vienna, installed with the search index files that the index
 * tools make: 24 top places (tagged by their scores), a hotel and a street with house numbers, all
 * in the boundary "Innere Stadt, Vienna".
 */
final class ViennaGuide {

	static final int MAP_ID = 1;
	static final double FIGLMUELLER_LAT = 48.2090, FIGLMUELLER_LON = 16.3740;

	private ViennaGuide() {
	}

	static void install() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps/" + MAP_ID);
		folder.mkdirs();
		// The index library is initialised before any Index is created over a file.
		Index.initLibrary("test");
		Index<MapObjectIndexable> places = new Index<>(new MapObjectListener(), new File(folder, "vienna.idx").getPath(), MapObjectIndexable.class);
		places.setEntry(place(1005, "Stephansdom", 101, 9.5f, 48.2085, 16.3731));
		places.setEntry(place(1001, "Albertina", 101, 9f, 48.2045, 16.3681));
		places.setEntry(place(1002, "Figlmüller", 201, 8.5f, FIGLMUELLER_LAT, FIGLMUELLER_LON));
		places.setEntry(place(1006, "Prater", 101, 8f, 48.2166, 16.3958));
		// Twenty more places with score 8, a thousandth of a degree apart from 48.201 to 48.220,
		// which bring the top places to 24.
		for (int i = 1; i <= 20; i++) {
			places.setEntry(place(2000 + i, "Sight " + i, 101, 8f, 48.2 + i / 1000.0, 16.37));
		}
		MapObjectIndexable hotel = place(1003, "Hotel Sacher", 1401, 9.8f, 48.2039, 16.3699);
		hotel.bookingURL = "https://booking.example/sacher";
		places.setEntry(hotel);
		MapObjectIndexable street = place(1004, "Wollzeile", 3101, 4f, 48.2091, 16.3742);
		// One house number with its own coordinates, separated by semicolons.
		street.addresses = "5;48.2089;16.3745";
		places.setEntry(street);
		// Ranking by score puts higher scores first, which is why Stephansdom (9.5) leads
		// Albertina (9) in the top places list.
		places.setRankingOrder(Collections.singletonList(RankingCriteria.SCORE_INDEXING_TIME));
		places.publishChanges();

		BoundaryIndexable boundary = new BoundaryIndexable();
		boundary.boundary_id = 1;
		boundary.boundary_2 = "Vienna";
		boundary.boundary_3 = "Innere Stadt";
		Index<BoundaryIndexable> boundaries = new Index<>(new BoundaryIndexableListenser(), new File(folder, "vienna.bidx").getPath(), BoundaryIndexable.class);
		boundaries.setEntry(boundary);
		boundaries.publishChanges();

		// The downloaded map is built from the catalogue entry and this folder, then persisted
		// through the content resolver as INSTALLED, so the app lists it as downloaded.
		DownloadedMap map = new DownloadedMap(MapManager.getInstance().getAvailableMap(MAP_ID), false, folder);
		map.setStatus(DownloadedMap.Status.INSTALLED);
		map.persist(RuntimeEnvironment.getApplication().getContentResolver());
	}

	private static MapObjectIndexable place(long id, String name, int type, float score, double lat, double lon) {
		MapObjectIndexable place = new MapObjectIndexable();
		place.mapobjectID = id;
		place.name = name;
		place.objTypeID = type;
		place.customScore = score;
		place.latitude = lat;
		place.longitude = lon;
		// Every place gets boundary 1, the only boundary written in install, which gives the
		// location INNERE STADT, VIENNA.
		place.boundaryID = 1;
		return place;
	}
}
