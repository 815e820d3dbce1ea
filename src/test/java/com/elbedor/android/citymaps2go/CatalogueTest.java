package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.RedeemFragment;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.maps.DownloadedMapsRegistry;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The newer map catalogue (AllMapsActivity): browsing it down to a map and downloading that map
 * from the guide download site, searching it by name, and what MapManager does with the maps:
 * the free downloads and maps nearby.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CatalogueTest {

	/**
	 * Map ids the catalogue's rows carry; row ids in the lists equal these ids, as the search test
	 * checks.
	 */
	private static final int VIENNA = 1, MUNICH = 2, ALPS = 3;

	private File site;
	private StandInServer server;
	/**
	 * A bare activity set up for each test; it is the context for browse and search intents and
	 * for every startMapDownload call.
	 */
	private Activity host;

	@Before
	public void startSiteAndHost() throws Exception {
		AppStart.newProcess();
		// A new directory for each test, so a zip written by an earlier test is never on the site.
		site = Files.createTempDirectory("guide-site").toFile();
		server = StandInServer.start(site);
		MapProvider.DOWNLOADSITE_GUIDE = server.getUrl();
		Application app = RuntimeEnvironment.getApplication();
		// Lets the download notifications be posted, so lastNotification can read them.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopSite() {
		server.stop();
	}

	@Test
	public void browsingToACountrysMapDownloadsIt() throws Exception {
		// The zip has to be on the site before browsing, or the download started by the final
		// click would end in ERROR.
		zipMap(MUNICH);
		AllMapsActivity continents = open(AllMapsActivity.getBrowseIntent(host, "country_list"));
		assertEquals("Europe", label(continents, 0, R.id.maps_continent_item_label));
		// Each pick clicks a row and returns the intent that level started for its result; open
		// builds the next level from that intent and waits for its rows.
		AllMapsActivity countries = open(pick(continents, 0));
		assertEquals("Germany", label(countries, 1, R.id.maps_country_item_label));
		AllMapsActivity states = open(pick(countries, 1));
		assertEquals("Bavaria", label(states, 0, R.id.maps_state_item_label));
		AllMapsActivity categories = open(pick(states, 0));
		// the first row lists the maps of every category
		assertEquals("City maps", label(categories, 1, R.id.maps_type_item_name));
		Intent cityMaps = pick(categories, 1);
		AllMapsActivity maps = open(cityMaps);
		assertEquals("City maps in Bavaria", maps.getTitle().toString());
		assertEquals(1, rows(maps).getCount());
		assertEquals("Munich", label(maps, 0, R.id.maps_map_item_map_name));

		// Clicking the single map row finishes the map list with RESULT_OK, which is what starts
		// the download.
		rows(maps).performItemClick(null, 0, rows(maps).getItemIdAtPosition(0));
		assertTrue(maps.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
		// each level above closes with it
		shadowOf(categories).receiveResult(cityMaps, Activity.RESULT_OK, null);
		assertTrue(categories.isFinishing());

		// Waits until the registry shows Munich as installed, then checks that its files exist on
		// disk.
		DownloadedMap munich = awaitStatus(MUNICH, DownloadedMap.Status.INSTALLED);
		assertTrue(munich.filesExist());
		assertEquals(munich, MapManager.getInstance().getRenderableDownloadedMap(MUNICH));
		// The point 48.137, 11.575 lies in Munich's map, so the renderable maps there must include
		// it.
		assertTrue(MapManager.getInstance().getRenderableDownloadedMapsAt(new GeoPoint(48.137, 11.575)).contains(munich));
		assertEquals(app().getString(R.string.not_download_complete), shadowOf(lastNotification()).getContentText());
	}

	@Test
	public void aFailedDownloadCanBeRetried() throws Exception {
		// No zip is on the site yet, so this download fails and the map ends in ERROR with no
		// renderable map.
		MapManager.getInstance().startMapDownload(host, MUNICH, "test", null);
		awaitStatus(MUNICH, DownloadedMap.Status.ERROR);
		assertNull(MapManager.getInstance().getRenderableDownloadedMap(MUNICH));
		assertEquals(app().getString(R.string.notification_error_map_download), shadowOf(lastNotification()).getContentText());

		// a download that the app's process left unfinished has failed too
		register(VIENNA, DownloadedMap.Status.DOWNLOADING);
		// The row was left as DOWNLOADING; in the new process MapManager reports it as ERROR.
		AppStart.newProcess();
		assertEquals(DownloadedMap.Status.ERROR, MapManager.getInstance().getDownloadedMap(VIENNA).getStatus());

		zipMap(MUNICH);
		// With Munich's zip now on the site, this retry must reach INSTALLED with its files
		// present.
		MapManager.getInstance().startMapDownload(host, MUNICH, true, false, "test_retry", null);
		assertTrue(awaitStatus(MUNICH, DownloadedMap.Status.INSTALLED).filesExist());
	}

	@Test
	public void searchListsTheMapsByNameFromThreeLetters() throws Exception {
		// "mun" has three letters, enough to search; the list is a header row plus one row per map
		// found.
		AllMapsActivity search = open(AllMapsActivity.getSearchIntent(host, "search_map_name", "mun"));
		ListView rows = rows(search);
		// the header row counts the maps found
		assertEquals(2, rows.getCount());
		assertEquals("1 map", ((TextView) search.findViewById(R.id.tv_maps_header)).getText().toString());
		// Position 0 is the header, so the first map found sits at position 1.
		assertEquals(MUNICH, rows.getItemIdAtPosition(1));

		SearchView searchView = AppStart.find(search.getWindow().getDecorView(), SearchView.class);
		// "Mu" has only two letters: the list falls back to the header alone (count 1) and the
		// empty-query message shows.
		searchView.setQuery("Mu", false);
		awaitRows(rows, 1);
		assertEquals(app().getString(R.string.no_maps_found_search_empty_query), ((TextView) search.findViewById(R.id.tvEmpty)).getText().toString());

		// "alps" finds one map, so the count is again header plus one row.
		searchView.setQuery("alps", false);
		awaitRows(rows, 2);
		assertEquals(ALPS, rows.getItemIdAtPosition(1));
	}

	@Test
	public void theFreeDownloadsEndAtTheLimit() throws Exception {
		// the app allows five maps (MapProvider's default); five are held
		for (int mapId = 11; mapId <= 15; mapId++) {
			register(mapId, DownloadedMap.Status.INSTALLED);
		}
		assertEquals(0, MapManager.getInstance().getRemainingFreeMapDownloads());
		List<Boolean> started = new ArrayList<>();
		// Each callback appends its ok flag to started, so the list records the outcome of every
		// attempt in order.
		MapManager.getInstance().startMapDownload(host, MUNICH, "test", (mapId, ok, failed) -> started.add(ok));
		AlertDialog paywall = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app().getString(R.string.map_paywall_title), shadowOf(paywall).getTitle().toString());
		// Dismissing the paywall ends this attempt: the callback reports false and no registry row
		// is made for Munich.
		paywall.dismiss();
		AppStart.idle();
		assertEquals(List.of(false), started);
		assertNull(MapManager.getInstance().getDownloadedMap(MUNICH));

		// a map waiting for its deletion no longer counts
		register(15, DownloadedMap.Status.WAITING_FOR_DELETION);
		// With map 15 waiting for deletion, four maps count: 5 - 4 leaves 1 free download.
		assertEquals(1, MapManager.getInstance().getRemainingFreeMapDownloads());
		MapManager.getInstance().startMapDownload(host, MUNICH, "test", (mapId, ok, failed) -> started.add(ok));
		assertEquals(List.of(false, true), started);
		// No zip is on the site, so the download fails; waiting for ERROR keeps it from still
		// running during the next step.
		awaitStatus(MUNICH, DownloadedMap.Status.ERROR);

		// the unlock-all code lifts the limit
		register(15, DownloadedMap.Status.INSTALLED);
		assertEquals(0, MapManager.getInstance().getRemainingFreeMapDownloads());
		// The redeem callback also appends its flag, so the code and the following download add
		// one true each: [false, true] becomes [false, true, true, true].
		PromotionHelper.redeemCode(host, (redeemed, message) -> started.add(redeemed), RedeemFragment.REDEEM_CODE_UNLOCK_ALL);
		MapManager.getInstance().startMapDownload(host, ALPS, "test", (mapId, ok, failed) -> started.add(ok));
		assertEquals(List.of(false, true, true, true), started);
		awaitStatus(ALPS, DownloadedMap.Status.ERROR);

		// so does PRO, unlocked as a purchase does it, in a new process without the plus package
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove(MapProvider.PREF_PLUSPACKAGE).commit();
		AppStart.newProcess();
		// Unlocks PRO through the local broadcast manager; the next download must start despite
		// the five held maps.
		ElbedorProduct.PRO.unlock(LocalBroadcastManager.getInstance(app()));
		MapManager.getInstance().startMapDownload(host, VIENNA, "test", (mapId, ok, failed) -> started.add(ok));
		assertEquals(List.of(false, true, true, true, true), started);
		awaitStatus(VIENNA, DownloadedMap.Status.ERROR);
	}

	@Test
	public void nearbyMapsFollowTheirShapesAndTheBestFitComesFirst() {
		MapManager maps = MapManager.getInstance();
		// The Alps' map is looked up by id from the available maps.
		AvailableMap alps = maps.getAvailableMap(ALPS);
		// the Alps' shape is the north-west half of its box
		assertTrue(alps.covers(new GeoPoint(47.85, 10.5)));
		// 47.3, 13.0 lies inside the Alps' box but outside its shape, so it is not covered.
		assertFalse(alps.covers(new GeoPoint(47.3, 13.0)));
		// A small box around that uncovered point yields no nearby maps, so nearness follows the
		// shape, not the box.
		assertTrue(maps.getSortedNearbyAvailableMaps(new BoundingBox(47.28, 12.5, 47.4, 13.0)).isEmpty());

		// a view around Munich that reaches down into the Alps
		BoundingBox view = new BoundingBox(47.6, 11.2, 48.3, 11.9);
		List<AvailableMap> nearby = maps.getSortedNearbyAvailableMaps(view);
		// Munich ranks ahead of the Alps for this view.
		assertEquals(List.of(MUNICH, ALPS), List.of(nearby.get(0).getMapId(), nearby.get(1).getMapId()));
		// A view well inside Munich suggests only Munich.
		assertEquals(List.of(maps.getAvailableMap(MUNICH)), maps.getSortedNearbyAvailableMapSuggestions(new BoundingBox(48.1, 11.5, 48.2, 11.6)));
	}

	/**
	 * Static so the static helpers below can reach the application.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The site's zip of a map: its tiles and style databases. */
	private void zipMap(int mapId) throws Exception {
		// The zip is named after the id, for example 2.zip for Munich, and each entry holds short
		// text such as "map 2 tiles.db".
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(site, mapId + ".zip")))) {
			for (String file : new String[] { "tiles.db", "style.db" }) {
				out.putNextEntry(new ZipEntry(file));
				out.write(("map " + mapId + " " + file).getBytes());
				out.closeEntry();
			}
		}
	}

	/** A row of the downloaded maps' registry, as a download leaves it. */
	static void register(int mapId, DownloadedMap.Status status) {
		ContentValues values = new ContentValues();
		values.put(DownloadedMapsRegistry.MAP_ID, mapId);
		values.put(DownloadedMapsRegistry.NAME, "Map " + mapId);
		values.put(DownloadedMapsRegistry.STATUS, status.name());
		// The row points at files/maps/<mapId>; the row alone counts for MapManager's tallies,
		// with no files there.
		values.put(DownloadedMapsRegistry.DIRECTORY, new File(app().getFilesDir(), "maps/" + mapId).getPath());
		// The free-download test registers map 15 again with another status and expects the count
		// to follow, so it relies on an insert for an existing id giving that row the new status.
		app().getContentResolver().insert(DownloadedMapsRegistry.getContentUri(), values);
	}

	private static DownloadedMap awaitStatus(int mapId, DownloadedMap.Status status) throws InterruptedException {
		DownloadedMap map = null;
		// Idles up to 200 times; the map is null until the registry has a row for it, and the loop
		// ends at the awaited status.
		for (int i = 0; i < 200 && (map == null || map.getStatus() != status); i++) {
			AppStart.idle();
			map = MapManager.getInstance().getDownloadedMap(mapId);
		}
		assertNotNull(map);
		assertEquals(status, map.getStatus());
		return map;
	}

	private static Notification lastNotification() {
		List<Notification> notifications = shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// The most recently posted notification; with none posted, this throws.
		return notifications.get(notifications.size() - 1);
	}

	private static AllMapsActivity open(Intent intent) throws InterruptedException {
		AllMapsActivity screen = Robolectric.buildActivity(AllMapsActivity.class, intent).setup().get();
		// Waits until the list holds more than its header rows, meaning the catalogue's entries
		// have arrived. After 100 idles it returns anyway, leaving the later assertions to fail.
		for (int i = 0; i < 100 && rows(screen).getCount() == rows(screen).getHeaderViewsCount(); i++) {
			AppStart.idle();
		}
		return screen;
	}

	private static ListView rows(Activity screen) {
		return screen.findViewById(android.R.id.list);
	}

	private static void awaitRows(ListView rows, int count) throws InterruptedException {
		// Idles at most 100 times for the count to change, then asserts it.
		for (int i = 0; i < 100 && rows.getCount() != count; i++) {
			AppStart.idle();
		}
		assertEquals(count, rows.getCount());
	}

	private static String label(Activity screen, int row, int id) {
		// Lays out the list's child views so getChildAt can reach the row; row indexes count
		// header rows too.
		shadowOf(rows(screen)).populateItems();
		return ((TextView) rows(screen).getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Clicks the row; the next level, which the screen starts for its result. */
	private static Intent pick(Activity screen, int row) {
		ListView rows = rows(screen);
		// Clicks with the row's view, position and id, as a touch would.
		rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		// Fails unless the level was started for a result under request code 111.
		assertEquals(111, next.requestCode);
		return next.intent;
	}
}
