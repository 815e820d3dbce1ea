/*
 * Drives the in-guide search screen under Robolectric on a 360 by 640 dp screen. open starts the
 * app around registering the Vienna map, grants fine location with a fresh GPS fix, and builds the
 * search activity from an intent carrying the map id and, when asked, a map center. The tests then
 * tap a category or type into the SearchView and read the pager's result pages, which page finds
 * by fragment tag and polls until its search has answered; one test follows a result into the POI
 * detail screen.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The in-guide search of the Vienna map, started as its intent names, and the POI detail it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class InGuideSearchTest {

	/**
	 * Set by open, which each test calls first.
	 */
	private InGuideSearchActivity search;

	/** The screen for the map, with a recent location fix; with a map center (around Wollzeile) or without. */
	private void open(boolean withCenter) throws Exception {
		// Two launches surround the map's registration, so the app has started both before and
		// after the map is in place when the search opens.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		Context app = RuntimeEnvironment.getApplication();
		// Location permission is granted before the fix is set, and the fix is stamped with the
		// current time so it counts as recent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2089);
		fix.setLongitude(16.3755);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// EXTRA_MAP_ID picks the map; the center extras are added only for the nearby case.
		Intent intent = new Intent(app, InGuideSearchActivity.class).putExtra(InGuideSearchActivity.EXTRA_MAP_ID, ViennaMap.MAP_ID);
		if (withCenter) {
			intent.putExtra(InGuideSearchActivity.EXTRA_LAT, 48.2088).putExtra(InGuideSearchActivity.EXTRA_LON, 16.3760);
		}
		// setup takes the activity through create, start and resume; idling afterwards lets posted
		// work finish.
		search = Robolectric.buildActivity(InGuideSearchActivity.class, intent).setup().get();
		AppStart.idle();
	}

	/** The result list of a page (0 best match, 1 nearby), once its search has answered. */
	private ListView page(int position) throws Exception {
		// Each of up to 100 rounds advances the main looper by 20 ms and sleeps 20 ms for
		// background work; the tag has the android:switcher:<pager id>:<position> form of
		// fragments created by a pager adapter. A page with no fragment yet or an empty list keeps
		// the loop going, and after all rounds the test fails.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Fragment page = search.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
			ListView list = page != null ? page.getView().findViewById(R.id.list) : null;
			if (list != null && list.getCount() > 0) {
				return list;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no results on page " + position);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item is a SortedPoi; its name is collected in list order.
			names.add(((SortedPoi) list.getItemAtPosition(i)).getIName());
		}
		return names;
	}

	@Test
	public void emptyQueryShowsTheCategoriesAndOneListsItsPlaces() throws Exception {
		// Without a center, item 1 of the category list is Sights, and clicking it switches from
		// the category container to the result container.
		open(false);
		assertEquals(View.VISIBLE, search.findViewById(R.id.rl_container_category_list).getVisibility());
		ListView categories = search.findViewById(R.id.fragment_inguide_search_category).findViewById(R.id.list);
		assertEquals("Sights", ((PoiType) categories.getItemAtPosition(1)).getName());

		categories.performItemClick(null, 1, 0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.rl_container_result_list).getVisibility());
		ListView sights = page(0);
		// Ten more idle rounds give a late second result the chance to appear before the
		// single-name check.
		for (int i = 0; i < 10; i++) {
			AppStart.idle();
		}
		// without a map center there is no nearby page, and no second result
		assertEquals(List.of("Albertina"), names(sights));
	}

	@Test
	public void aWordFindsTheMapsPlacesByNameAndNearby() throws Exception {
		// With the center at 48.2088, 16.3760, the letter e matches four places; the two pages
		// list them in different orders, and the nearby page's first entry is at 0 m.
		open(true);
		SearchView query = AppStart.find(search.getWindow().getDecorView(), SearchView.class);
		query.setQuery("e", false);

		assertEquals(List.of("Albertina", "Figlmüller", "Hotel Sacher", "Wollzeile"), names(page(0)));
		ListView nearby = page(1);
		assertEquals(List.of("Wollzeile", "Figlmüller", "Hotel Sacher", "Albertina"), names(nearby));
		assertEquals("0 m", ((SortedPoi) nearby.getItemAtPosition(0)).getIDistance());
		// the next page follows the first one, until the search of another query is kept instead
		PoiProvider provider = PoiProvider.getInstance();
		// The first request returns 0 places; after cleanResultMemoryExcept, the same NextPage
		// request returns all 4.
		assertEquals(0, provider.processSearchRequest("e", ViennaMap.MAP_ID, null, InGuideSearchActivity.Pagination.NextPage).size());
		provider.cleanResultMemoryExcept("albert", true);
		assertEquals(4, provider.processSearchRequest("e", ViennaMap.MAP_ID, null, InGuideSearchActivity.Pagination.NextPage).size());

		// Clicking the first best match starts the detail screen for a result; that intent is
		// replayed into a new PoiDetailActivity, which shows the name, the category and 4
		// information rows, the first holding the street.
		page(0).performItemClick(null, 0, 0);
		Intent detail = shadowOf(search).getNextStartedActivityForResult().intent;
		PoiDetailActivity screen = Robolectric.buildActivity(PoiDetailActivity.class, detail).setup().get();
		assertEquals("Albertina", ((TextView) screen.findViewById(R.id.tv_poi_name)).getText().toString());
		assertEquals("Museum", ((TextView) screen.findViewById(R.id.tv_poi_category)).getText().toString());
		LinearLayout rows = screen.findViewById(R.id.ll_poi_information_view);
		assertEquals(4, rows.getChildCount());
		assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv_type_b_first_text)).getText().toString().contains("Albertinaplatz"));

		// a query that finds nothing clears the list and shows the no-places text
		ListView best = page(0);
		// Passing false changes the text without submitting; the loop idles until the old results
		// are gone, at most 100 rounds.
		query.setQuery("zzqxj", false);
		for (int i = 0; i < 100 && best.getCount() > 0; i++) {
			AppStart.idle();
		}
		assertEquals(0, best.getCount());
		assertEquals(View.VISIBLE, best.getEmptyView().getVisibility());
		assertEquals(View.VISIBLE, best.getEmptyView().findViewById(R.id.tvEmpty).getVisibility());
	}
}
