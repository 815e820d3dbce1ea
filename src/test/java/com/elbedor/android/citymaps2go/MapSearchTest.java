/*
 * Tests the catalogue's map search through the real SearchView dialog. A SearchManager shadow
 * resolves SearchableInfo from the app's own manifest, and the catalogue's menu opens the search
 * dialog. A submitted query or a chosen suggestion starts a new AllMapsActivity, which the test
 * builds from the recorded intent. Results are checked on that list, on the suggestions cursor and
 * on the download screen the chosen map opens.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.AllMapsActivity;
import com.elbedor.android.lib.activities.BuyProActivity;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;

/** "Search maps" in the catalogue: the search dialog, its map suggestions and the search results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = MapSearchTest.Searchables.class)
public class MapSearchTest {

	/** The system's registry of searchables, read from the manifest as the system reads it. */
	@Implements(SearchManager.class)
	public static class Searchables extends ShadowSearchManager {
		/**
		 * Lists this package's activities that handle ACTION_SEARCH, with their meta-data, and
		 * builds the SearchableInfo of the one whose class name matches; an activity not among
		 * them gets null.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName activity) {
			Context app = RuntimeEnvironment.getApplication();
			Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
			for (ResolveInfo searchable : app.getPackageManager().queryIntentActivities(search, PackageManager.GET_META_DATA)) {
				if (searchable.activityInfo.name.equals(activity.getClassName())) {
					return SearchableInfo.getActivityMetaData(app, searchable.activityInfo, 0);
				}
			}
			return null;
		}
	}

	private Activity catalogue;

	@Before
	public void openTheCatalogue() throws Exception {
		CityMaps2GoActivity main = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
		// The catalogue opens with the com.elbedor.allmaps action and is set up through the full
		// lifecycle, after one start of the main screen.
		Intent allMaps = new Intent("com.elbedor.allmaps").setClass(main, AllMapsActivity.class);
		catalogue = Robolectric.buildActivity(AllMapsActivity.class, allMaps).setup().get();
	}

	/** The search dialog that the menu's "Search maps" opens. */
	private SearchView searchMaps() throws InterruptedException {
		// clickMenuItem must report the item as handled; the SearchView is then read by reflection
		// from the dialog shown last.
		assertTrue(shadowOf(catalogue).clickMenuItem(R.id.menu_frag_search_allmaps));
		AppStart.idle();
		return ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mSearchView");
	}

	/** The catalogue screen that the search dialog starts; the list it shows. */
	private static ListView started() {
		// Builds the activity from the intent the application recorded last and lays out the
		// list's items, so its count and ids can be read.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ListView list = Robolectric.buildActivity(AllMapsActivity.class, next).setup().get().findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void searchListsTheMapsWhoseNameHoldsTheQuery() throws Exception {
		// Submitting starts the search: "ienn" occurs inside "Vienna", giving one row with the
		// map's id, while "xyz" matches no name and gives an empty list.
		searchMaps().setQuery("ienn", true);
		ListView found = started();
		assertEquals(1, found.getCount());
		assertEquals(ViennaMap.MAP_ID, found.getItemIdAtPosition(0));

		searchMaps().setQuery("xyz", true);
		assertEquals(0, started().getCount());
	}

	@Test
	public void aSuggestedMapOpensItsDownload() throws Exception {
		SearchView search = searchMaps();
		// The query is typed without submitting, so only suggestions load; the test idles up to
		// 100 times until the adapter has rows.
		search.setQuery("Vie", false);
		for (int i = 0; i < 100 && search.getSuggestionsAdapter().getCount() == 0; i++) {
			AppStart.idle();
		}
		Cursor suggestions = search.getSuggestionsAdapter().getCursor();
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Vienna", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

		AutoCompleteTextView field = ReflectionHelpers.getField(search, "mSearchSrcTextView");
		// Chooses the first suggestion through the text field's item listener; the activity this
		// starts must in turn start BuyProActivity with the map's id, and getIntExtra's default of
		// 0 marks a missing extra.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Activity clicked = Robolectric.buildActivity(AllMapsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		Intent download = shadowOf(clicked).getNextStartedActivity();
		assertEquals(BuyProActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(ViennaMap.MAP_ID, download.getIntExtra("mapId", 0));
	}
}
