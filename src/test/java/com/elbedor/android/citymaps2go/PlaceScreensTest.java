/*
 * Opens the place screens with the main screen's static starters after ViennaMap is registered,
 * building each next screen from the intent its predecessor started. Covered are a map POI's
 * screen with its bookmark toggle, the bookmarks list opened from the main menu, and a user pin's
 * screen. The pin is inserted through the content provider.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.ListBookmarksActivity;
import com.elbedor.android.lib.activities.ViewPoiActivity;
import com.elbedor.android.lib.activities.ViewUserPinActivity;
import com.elbedor.android.lib.db.LocalDataProvider;
import com.elbedor.android.lib.maps.PoiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The screens the map's pins open (a POI of the map, a pin the user set) and the bookmarks list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaceScreensTest {

	private CityMaps2GoActivity main;

	@Before
	public void startWithTheMap() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		main = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
	}

	@Test
	public void poiScreenShowsTheHotelAndKeepsItsBookmark() throws Exception {
		// The hotel's screen must show its name and a visible booking button.
		CityMaps2GoActivity.startViewPoiActivity(main, ViennaMap.MAP_ID, ViennaMap.HOTEL, 0);
		ViewPoiActivity poi = AppStart.next(main, ViewPoiActivity.class).get();
		assertEquals("Hotel Sacher", ((TextView) poi.findViewById(R.id.poi_name)).getText().toString());
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poi_booking_book).getVisibility());

		// Clicking bookmark stores a bookmark that PoiProvider reports, and relabels the button to
		// remove_bookmark.
		poi.findViewById(R.id.poi_bookmark).performClick();
		assertTrue(PoiProvider.getInstance().isBookmarkedOrPinned(ViennaMap.HOTEL, 0, poi, PoiProvider.BookmarkedOrPinned.BOOKMARKED));
		assertEquals(poi.getString(R.string.remove_bookmark), ((TextView) poi.findViewById(R.id.poi_bookmark)).getText().toString());

		// the main menu's bookmarks list has it, and shows the bookmarks on the map
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmarks));
		// The bookmark made above is this list's single row; the list's menu action starts the
		// main screen with showbookmarks set to true.
		ListBookmarksActivity list = AppStart.next(main, ListBookmarksActivity.class).get();
		ListView rows = list.findViewById(android.R.id.list);
		assertEquals(1, rows.getCount());
		assertEquals("Hotel Sacher", rows.getAdapter().getItem(0).toString());
		shadowOf(list).clickMenuItem(R.id.menu_frag_showbookmarksonmap);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(CityMaps2GoActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("showbookmarks", false));
	}

	@Test
	public void userPinScreenShowsThePin() throws Exception {
		// The pin is a row with pinned true and bookmarked false, inserted at the user-pin URI;
		// the returned URI is what the pin screen is started with.
		android.content.ContentValues pin = new android.content.ContentValues();
		pin.put("object_name", "Meeting point");
		pin.put("pinned", true);
		pin.put("bookmarked", false);
		pin.put("latitude", 48.2070);
		pin.put("longitude", 16.3700);
		android.net.Uri uri = main.getContentResolver().insert(LocalDataProvider.buildUserPinUri(), pin);

		CityMaps2GoActivity.startViewUserPinActivity(main, uri);
		ViewUserPinActivity screen = AppStart.next(main, ViewUserPinActivity.class).get();
		assertEquals("Meeting point", ((TextView) screen.findViewById(R.id.viewuserpin_name)).getText().toString());
		// The stored coordinates are shown with five decimals, latitude first, joined by a comma
		// and a space.
		assertEquals("48.20700, 16.37000", ((TextView) screen.findViewById(R.id.viewuserpin_place)).getText().toString());
	}
}
