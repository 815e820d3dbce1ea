/*
 * Installs the Vienna guide after a first start, opens TopPoiActivity for a map's largest bounding
 * box and waits for its list to fill from the guide's index. One test reads the header and the
 * first places, opens a place and the tours page for the box's center. The other opens the screen
 * for a map that is not installed and follows the map picker back to Vienna, once with bounds and
 * once without. awaitRows polls because rows arrive after the looper and background work have run,
 * and text lays the list out before reading a row.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.ui.activities.OfflineSearchNoMapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.activities.ToursActivity;
import com.elbedor.stubs.StandInServer;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.time.Duration;

/** The top places of the maps the map showed, as TopPoiActivity lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TopPlacesTest {

	/**
	 * Runs before each test: a first start sets the app up, then the guide's index files and its
	 * installed map are written into that app.
	 */
	@Before
	public void installTheGuide() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaGuide.install();
	}

	private static TopPoiActivity open(int mapId) {
		// The box comes from the catalogue entry through getAvailableMap, so a map that is not
		// downloaded, like id 4 below, still yields bounds to open the screen with.
		BoundingBox bounds = MapManager.getInstance().getAvailableMap(mapId).detectLargestBox();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopPoiActivity.class).putExtra(TopPoiActivity.EXTRA_VISIBLE_BOUNDING_BOX, bounds);
		return Robolectric.buildActivity(TopPoiActivity.class, intent).setup().get();
	}

	/** The list, once it holds that many rows (the header with the tours card and the places). */
	private static RecyclerView awaitRows(TopPoiActivity top, int rows) throws Exception {
		RecyclerView list = top.findViewById(R.id.rv_top_poi_list);
		// Polls up to 200 times, each advancing the main looper's clock by 20 ms and sleeping 10
		// ms so background loading can post its results; it stops once an adapter exists with
		// exactly the expected count, and the assertion reports the count otherwise.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() != rows); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertEquals(rows, list.getAdapter().getItemCount());
		return list;
	}

	private static String text(RecyclerView list, int position, int id) {
		// A RecyclerView that is not attached creates no view holders until it is measured and
		// laid out; the 4000-pixel height leaves room for the rows read here to be bound.
		list.measure(0, 0);
		list.layout(0, 0, 360, 4000);
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void theMapsTopPlacesShowWithTheirCategoryAndPageOn() throws Exception {
		TopPoiActivity top = open(ViennaGuide.MAP_ID);
		// 1 + 24: the header row with the tours card plus the 24 places the guide tags as top
		// places.
		RecyclerView list = awaitRows(top, 1 + 24);
		assertEquals("Vienna", ((CollapsingToolbarLayout) top.findViewById(R.id.ctl_top_place)).getTitle().toString());
		// Position 1 is the first place after the header: Stephansdom, whose score of 9.5 leads
		// the listed places.
		assertEquals("Stephansdom", text(list, 1, R.id.top_poi_title));
		assertEquals("Sights", text(list, 1, R.id.top_poi_category));
		assertEquals("INNERE STADT, VIENNA", text(list, 1, R.id.top_poi_location));

		// Position 2 is Albertina with score 9; its click starts PoiActivity for result, and that
		// activity is built from the same intent to read the name.
		list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_item_view).performClick();
		Intent place = shadowOf(top).getNextStartedActivityForResult().intent;
		assertEquals(PoiActivity.class.getName(), place.getComponent().getClassName());
		PoiActivity screen = Robolectric.buildActivity(PoiActivity.class, place).setup().get();
		assertEquals("Albertina", ((TextView) screen.findViewById(R.id.tv_poi_name)).getText().toString());

		// The tours screen loads from TOURS_URL, so it is pointed at a fresh server in a temporary
		// folder before the card is clicked.
		StandInServer server = StandInServer.start(Files.createTempDirectory("tours-site").toFile());
		ElbedorBuildConfig.TOURS_URL = server.getUrl();
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gyg_tickets_tours).performClick();
		ToursActivity tours = Robolectric.buildActivity(ToursActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		BoundingBox bounds = MapManager.getInstance().getAvailableMap(ViennaGuide.MAP_ID).detectLargestBox();
		// The expected query is the box center's latitude and longitude joined by a comma.
		String center = bounds.getCenter().getLatitude() + "," + bounds.getCenter().getLongitude();
		ShadowWebView web = shadowOf((android.webkit.WebView) tours.findViewById(R.id.gyg_web_webview));
		assertEquals(server.getUrl() + "?q=" + center, web.getLastLoadedUrl());
		server.stop();
	}

	@Test
	public void withoutAMapThereThePickedMapIsSearched() throws Exception {
		// No map with id 4 is installed, so the screen asks for a map by starting
		// OfflineSearchNoMapActivity for result.
		int berlin = 4;
		TopPoiActivity top = open(berlin);
		Intent pick = null;
		// That request comes only after the looper has run, so this idles up to 200 times until an
		// intent started for result shows up, then takes it off the queue.
		for (int i = 0; i < 200 && pick == null; i++) {
			AppStart.idle();
			pick = shadowOf(top).peekNextStartedActivityForResult() != null ? shadowOf(top).getNextStartedActivityForResult().intent : null;
		}
		OfflineSearchNoMapActivity picker = Robolectric.buildActivity(OfflineSearchNoMapActivity.class, pick).setup().get();
		ListView maps = picker.findViewById(R.id.rv_offline_search_no_map_offline_maps);
		// Only Vienna is installed, so the picker lists a single map; clicking it sets the result
		// and finishes the picker.
		assertEquals(1, maps.getCount());
		assertEquals("Vienna", maps.getItemAtPosition(0));
		maps.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());

		// The picker's result code and intent are handed back to the top screen by hand; with them
		// it forces map 1 and loads that map's 24 places.
		shadowOf(top).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(Integer.valueOf(ViennaGuide.MAP_ID), top.getForcedMapId());
		awaitRows(top, 1 + 24);

		// opened without the bounds of a map view, the map picked is searched as well
		Intent noBounds = new Intent(RuntimeEnvironment.getApplication(), TopPoiActivity.class);
		TopPoiActivity unbounded = Robolectric.buildActivity(TopPoiActivity.class, noBounds).setup().get();
		pick = null;
		// The same polling as above, for the request of the screen opened without bounds.
		for (int i = 0; i < 200 && pick == null; i++) {
			AppStart.idle();
			pick = shadowOf(unbounded).peekNextStartedActivityForResult() != null ? shadowOf(unbounded).getNextStartedActivityForResult().intent : null;
		}
		picker = Robolectric.buildActivity(OfflineSearchNoMapActivity.class, pick).setup().get();
		((ListView) picker.findViewById(R.id.rv_offline_search_no_map_offline_maps)).performItemClick(null, 0, 0);
		shadowOf(unbounded).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		awaitRows(unbounded, 1 + 24);
	}
}
