/*
 * Walks the POI list of the registered Vienna map, which the main menu opens as ListPoiActivity.
 * Each tap or search starts another ListPoiActivity or a detail screen, built from the started
 * intent, whose rows are read as PoiType categories or SortedPoi entries. The tests cover drilling
 * from a category to a POI's screen, search suggestions and results, and the places near a set
 * location with sorting by name.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.ListPoiActivity;
import com.elbedor.android.lib.activities.ListPoiFragment;
import com.elbedor.android.lib.activities.ViewPoiActivity;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;

import org.junit.Before;
import org.mapsforge.android.maps.GeoPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The POI list of the Vienna map: the categories down to the POIs, the search, the places nearby. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PoiListTest {

	private CityMaps2GoActivity main;

	@Before
	public void startWithTheMap() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		main = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
	}

	/** The list that the main menu opens for the map shown. */
	private ListPoiActivity openList() throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_listpois));
		return AppStart.next(main, ListPoiActivity.class).get();
	}

	private static ListView rows(ListPoiActivity list) {
		return list.findViewById(R.id.fragment_listpoi_list);
	}

	private static void click(ListView rows, int position) {
		// Clicks a row without a view, passing the adapter's id for that position as a real click
		// would.
		rows.performItemClick(null, position, rows.getItemIdAtPosition(position));
	}

	private static String name(ListView rows, int position) {
		// Rows must be SortedPoi; otherwise the cast fails the test.
		return ((SortedPoi) rows.getItemAtPosition(position)).getIName();
	}

	@Test
	public void categoriesLeadToTheMuseumAndItsScreen() throws Exception {
		ListView categories = rows(openList());
		// Wiki+ heads the map's first-level categories, in their order
		assertEquals(5, categories.getCount());
		// Category names are read at level 1: row 1 is Sights and the last of the five rows is
		// Streets.
		assertEquals("Sights", ((PoiType) categories.getItemAtPosition(1)).getCategoryName(1));
		assertEquals("Streets", ((PoiType) categories.getItemAtPosition(4)).getCategoryName(1));

		// Row 1 opens a new list holding the one sights POI, and that row opens ViewPoiActivity
		// showing the same name.
		click(categories, 1);
		ListPoiActivity sights = AppStart.next(main, ListPoiActivity.class).get();
		ListView pois = rows(sights);
		assertEquals(1, pois.getCount());
		assertEquals("Albertina", name(pois, 0));

		click(pois, 0);
		ViewPoiActivity poi = AppStart.next(sights, ViewPoiActivity.class).get();
		assertEquals("Albertina", ((TextView) poi.findViewById(R.id.poi_name)).getText().toString());
	}

	@Test
	public void searchSuggestsAndFindsThePlaceAndTheHouseNumber() throws Exception {
		ListPoiActivity list = openList();
		// After onSearchRequested, the fragment's payload is kept and sent as APP_DATA with the
		// typed search below.
		list.onSearchRequested();
		Bundle appData = ((ListPoiFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_listpoi_full)).getPayload();

		// Queries the suggestion provider directly, with the text as the last path segment; the
		// lower-case "wollzeile 5" still yields the single row "Wollzeile 5".
		Cursor suggestions = main.getContentResolver().query(
				Uri.parse("content://com.elbedor.android.citymaps2go.pois/pois/search_suggest_query").buildUpon().appendPath("wollzeile 5").build(),
				null, null, null, null);
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Wollzeile 5", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// the suggestion clicked: the list hands it to the main screen, whose map centers the house
		Uri place = Uri.parse(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		list.startActivity(new Intent("com.elbedor.poisuggestionclick", place).setClass(list, ListPoiActivity.class));
		ListPoiActivity forward = AppStart.next(list, ListPoiActivity.class).get();
		GeoPoint center = AppStart.next(forward, CityMaps2GoActivity.class).get().getMapView().getMapCenter();
		assertEquals(48.2089, center.getLatitude(), 1e-6);
		assertEquals(16.3745, center.getLongitude(), 1e-6);

		// A search for "Figl" sent with the saved app data lists one row, Figlmüller.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(list, ListPoiActivity.class)
				.putExtra(SearchManager.QUERY, "Figl").putExtra(SearchManager.APP_DATA, appData);
		list.startActivity(search);
		ListView results = rows(AppStart.next(list, ListPoiActivity.class).get());
		assertEquals(1, results.getCount());
		assertEquals("Figlmüller", name(results, 0));
	}

	@Test
	public void nearbyListsTheClosestFirstAndSortsByName() throws Exception {
		// The last known fix is set before the list opens; with it, the top list has six rows,
		// against five in the first test, and row 1 opens the nearby list.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.2039);
		here.setLongitude(16.3699);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		ListPoiActivity list = openList();
		ListView categories = rows(list);
		assertEquals(6, categories.getCount());
		click(categories, 1);
		ListPoiActivity nearby = AppStart.next(list, ListPoiActivity.class).get();
		ListView pois = rows(nearby);
		// Nearby rows come ordered by distance: the hotel, then Albertina, and row 3 farther than
		// row 2; the order-by bar is visible.
		assertEquals(4, pois.getCount());
		assertEquals("Hotel Sacher", name(pois, 0));
		assertEquals("Albertina", name(pois, 1));
		assertTrue(((SortedPoi) pois.getItemAtPosition(3)).getDistance() > ((SortedPoi) pois.getItemAtPosition(2)).getDistance());
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.fragment_listpoi_orderby).getVisibility());

		// Sorting by name reorders the same ListView, so pois is read again without being fetched
		// anew: Albertina comes first and Wollzeile last, and sort by distance is enabled to
		// switch back.
		nearby.findViewById(R.id.fragment_listpoi_orderbyname).performClick();
		assertEquals("Albertina", name(pois, 0));
		assertEquals("Wollzeile", name(pois, 3));
		assertTrue(nearby.findViewById(R.id.fragment_listpoi_orderbydistance).isEnabled());
	}
}
