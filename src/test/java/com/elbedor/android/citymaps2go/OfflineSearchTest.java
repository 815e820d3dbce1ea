/*
 * Runs offline place searches through the SearchManager singleton after ViennaGuide.install(). The
 * search helper turns the asynchronous listener into a return value: it stores the result or the
 * error in one field and idles until that field is set. The test then checks the names found, in
 * order, or the kind of exception raised.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.exceptions.EmptySearchResultException;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The search of the places of a downloaded map, in its search index files. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSearchTest {

	private Object answer;

	@Before
	public void installTheGuide() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaGuide.install();
	}

	private Object search(ElbedorSearchQuery query) throws Exception {
		// Cleared before each call so that the previous search's answer is not taken for this one;
		// after 200 idles with no answer, the helper returns null.
		answer = null;
		SearchManager.getInstance().search(query, new SearchResultListener() {
			@Override
			public void onResult(ElbedorSearchResult result) {
				answer = result;
			}

			@Override
			public void onError(Exception error) {
				answer = error;
			}
		});
		for (int i = 0; i < 200 && answer == null; i++) {
			AppStart.idle();
		}
		return answer;
	}

	/**
	 * Casts to ElbedorSearchResult, so an error answer fails the test with ClassCastException.
	 */
	private static List<String> names(Object result) {
		List<String> names = new ArrayList<>();
		for (Place place : ((ElbedorSearchResult) result).getSearchResults()) {
			names.add(place.getName());
		}
		return names;
	}

	@Test
	public void placesNearAPointComeNearestFirstWithinTheRadius() throws Exception {
		// Adding 0.0002 degrees of latitude puts the point about 22 m north of the restaurant, and
		// the radius is set to 100. With address search allowed, a Wollzeile entry is listed
		// before the restaurant; without it, only the restaurant remains.
		GeoPoint nearFiglmueller = new GeoPoint(ViennaGuide.FIGLMUELLER_LAT + 0.0002, ViennaGuide.FIGLMUELLER_LON);
		ElbedorSearchQuery nearby = new ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.PRIVATE_PLACE_SAVING_SUGGESTIONS)
				.setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE).setLocation(nearFiglmueller).setRadius(100).setPrecision(1);
		assertEquals(List.of("Wollzeile", "Figlmüller"), names(search(nearby)));
		assertEquals(List.of("Figlmüller"), names(search(nearby.setAttemptAddressSearch(false))));

		// A point with no places in range reports EmptySearchResultException carrying an empty
		// result; a point the installed guide does not cover reports NotAvailableException.
		Object nothing = search(nearby.setLocation(new GeoPoint(48.2200, 16.3000)));
		assertTrue(nothing instanceof EmptySearchResultException);
		assertTrue(((EmptySearchResultException) nothing).getResult().getSearchResults().isEmpty());
		assertTrue(search(nearby.setLocation(new GeoPoint(52.52, 13.40))) instanceof NotAvailableException);
	}
}
