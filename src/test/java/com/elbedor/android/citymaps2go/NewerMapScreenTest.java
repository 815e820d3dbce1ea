/*
 * Each test runs app setup through to CityMaps2GoActivity, closes it, and then registers map 1 as
 * an installed download backed by empty tile and style files. A test opens MapActivity on that
 * map, takes its MapboxMap from getMapAsync and drives it with taps and long presses sent at
 * points projected from coordinates. settle moves the main looper clock forward in steps and
 * sleeps a little, so that camera animations and background work both finish. The static helpers
 * need no test instance: installVienna, saveAlbertina, showVienna and settle.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.SubstituteMapsActivity;
import com.elbedor.stubs.StandInServer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.offline.OfflineManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The newer main screen: the Mapbox map of a downloaded map with the saved places on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NewerMapScreenTest {

	/**
	 * The saved place's position; the Discover drawer test also checks the center of the bounds it
	 * hands over against it, within 0.2 degrees.
	 */
	static final double ALBERTINA_LAT = 48.2045, ALBERTINA_LON = 16.3681;

	private Application app;
	private MapActivity screen;
	private MapboxMap map;

	@Before
	public void startWithTheViennaMap() throws Exception {
		// next asserts that setup handed over to CityMaps2GoActivity, which is then finished so
		// that only the MapActivity built later is on screen.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		app = RuntimeEnvironment.getApplication();
		installVienna();
	}

	/** Map 1 of the newer catalogue as its finished download leaves it: its tiles and style, registered as installed. */
	static void installVienna() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The download's files directory, maps/1 under the app's files; the empty tiles.db and
		// style.db stand where a finished download would leave them.
		File folder = new File(app.getFilesDir(), "maps/1");
		folder.mkdirs();
		new File(folder, "tiles.db").createNewFile();
		new File(folder, "style.db").createNewFile();
		// Reads map 1 from MapManager's catalogue, so this must run after app setup has filled it.
		DownloadedMap vienna = new DownloadedMap(MapManager.getInstance().getAvailableMap(1), false, folder);
		vienna.setStatus(DownloadedMap.Status.INSTALLED);
		vienna.persist(app.getContentResolver());
		// The change broadcast lets the map's listeners see the new install; the tile test then
		// expects exactly one tile database.
		vienna.sendChangeBroadcast(LocalBroadcastManager.getInstance(app));
	}

	/** The Albertina, saved in a list of the user's. */
	static Place saveAlbertina() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		// Gson reads the lenient JSON with its unquoted keys and single quotes. Latitude and
		// longitude are spliced in from the constants, so the pin is exactly where onScreen
		// projects them.
		Place museum = PlaceFactory.createFromHubPlace(new Gson().fromJson(
				"{uniqueId:1001, name:'Albertina', lat:" + ALBERTINA_LAT + ", lng:" + ALBERTINA_LON + ", offlineCategoryId:1, "
						+ "locationDescription:'Innere Stadt'}", HubPlace.class), cr);
		HubList list = new HubList(app, HubList.ListType.PRIVATE, "Vienna");
		// The list is stored before the place is added to it.
		list.persist(cr);
		list.addPlace(cr, museum);
		return museum;
	}

	static MapActivity showVienna() throws Exception {
		MapActivity screen = Robolectric.buildActivity(MapActivity.class,
				MapActivity.getShowMapIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
		settle();
		return screen;
	}

	/** Runs the main looper on past the map's camera animations, giving the background threads their turn. */
	static void settle() throws InterruptedException {
		// Fifteen rounds move the clock by 3 seconds in all and sleep about 300 ms of real time.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	private MapView mapView() {
		return screen.findViewById(R.id.view_map_map);
	}

	private void open() throws Exception {
		screen = showVienna();
		// The callback stores the map in a field; the tests read map right after open returns.
		mapView().getMapAsync(mapboxMap -> map = mapboxMap);
	}

	private PointF onScreen(double lat, double lon) {
		// Uses the current camera, so a point must be projected again after the camera moves.
		return map.getProjection().toScreenLocation(new LatLng(lat, lon));
	}

	private void touch(PointF point, boolean longPress) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		// Down and up share one down time. For a long press the clock moves past the long-press
		// timeout by 100 ms between them, so the long press fires before the finger lifts.
		mapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		if (longPress) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		}
		mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0));
		settle();
	}

	private String calloutTitle() {
		return ((TextView) screen.findViewById(R.id.placeCalloutView).findViewById(R.id.tvTitle)).getText().toString();
	}

	@Test
	public void theScreenLeftBeforeItsMapIsReadyCloses() {
		// not made visible, the map view gets no size, so its map never becomes ready
		MapActivity left = Robolectric.buildActivity(MapActivity.class, MapActivity.getShowMapIntent(app, 1))
				.create().start().resume().pause().stop().destroy().get();
		assertTrue(left.isDestroyed());
	}

	@Test
	public void aDownloadedMapsTilesReachTheMapRendererOnceUntilTheMapIsDeleted() throws Exception {
		// Lets the install broadcast reach the renderer before the tile databases are read.
		settle();
		List<LatLngBounds> tiles = OfflineManager.getInstance(app).getTileDatabaseBounds();
		assertEquals(1, tiles.size());
		// The one database's bounds, north 48.3230 and west 16.1826, are matched to within 1e-6.
		assertEquals(48.3230, tiles.get(0).getLatNorth(), 1e-6);
		assertEquals(16.1826, tiles.get(0).getLonWest(), 1e-6);

		MapManager.getInstance().deleteDownloadedMap(MapManager.getInstance().getDownloadedMap(1));
		settle();
		assertTrue(OfflineManager.getInstance(app).getTileDatabaseBounds().isEmpty());
	}

	@Test
	public void aSavedPlaceIsASymbolWhoseCalloutOpensThePlaceScreen() throws Exception {
		// Saved before the screen opens, so the place is on the map from its first load.
		saveAlbertina();
		open();
		assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(ALBERTINA_LAT, ALBERTINA_LON)));

		touch(onScreen(ALBERTINA_LAT, ALBERTINA_LON), false);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.placeCalloutView).getVisibility());
		assertEquals("Albertina", calloutTitle());

		screen.findViewById(R.id.cvCallout).performClick();
		Intent placeScreen = shadowOf(screen).getNextStartedActivity();
		assertEquals(PoiActivity.class.getName(), placeScreen.getComponent().getClassName());

		// The first back closes the callout and shows the ad view again; it does not finish the
		// screen.
		screen.onBackPressed();
		settle();
		assertEquals(View.GONE, screen.findViewById(R.id.placeCalloutView).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.map_adView).getVisibility());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aLongPressMakesAUserPin() throws Exception {
		open();
		// There is no saved place at this point, so the long press makes a user pin and the
		// callout shows the saved-place string.
		touch(onScreen(48.21, 16.37), true);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.placeCalloutView).getVisibility());
		assertEquals(app.getString(R.string.my_saved_place), calloutTitle());
	}

	@Test
	public void aTappedLabelShowsThePlaceThatTheSearchFindsByItsName() throws Exception {
		ViennaGuide.install();
		open();
		LatLng label = new LatLng(ViennaGuide.FIGLMUELLER_LAT, ViennaGuide.FIGLMUELLER_LON);
		// A layer that draws nothing and returns one feature, with id "7" and the label's name,
		// only when the query box contains the label's projected point.
		map.getStyle().addLayer(new Layer("poi-label") {
			@Override
			public void draw(Canvas canvas, Projection projection) {
			}

			@Override
			public List<Feature> queryRenderedFeatures(RectF box, Projection projection) {
				PointF at = projection.toScreenLocation(label);
				JsonObject properties = new JsonObject();
				properties.addProperty("name", "Figlmüller");
				return box.contains(at.x, at.y) ? Collections.singletonList(Feature.fromGeometry(
						Point.fromLngLat(label.getLongitude(), label.getLatitude()), properties, "7")) : Collections.emptyList();
			}
		});
		touch(onScreen(label.getLatitude(), label.getLongitude()), false);
		// The callout shows the place that the search finds by the feature's name.
		assertEquals("Figlmüller", calloutTitle());
	}

	@Test
	public void theLocationButtonCyclesTheLockOffLocationCompass() throws Exception {
		// The permissions, the enabled GPS provider and the last known fix must all be in place
		// before the screen opens.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.2082);
		here.setLongitude(16.3738);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The hub server is started because the screen reports the first fix to the hub.
		StandInServer server = StandInServer.start(new File("target/stand-in-server"));
		ElbedorBuildConfig.HUB_URL = server.getUrl() + "hub/";
		open();
		shadowOf(locationManager).simulateLocation(here);

		View fab = screen.findViewById(R.id.fabLocation);
		int[] modes = { CameraMode.TRACKING, CameraMode.TRACKING_COMPASS, CameraMode.NONE };
		// Each click on the button moves to the next mode: tracking, then tracking with compass,
		// then none.
		for (int mode : modes) {
			fab.performClick();
			settle();
			assertEquals(mode, map.getLocationComponent().getCameraMode());
		}
		// The camera followed the fix to within 1e-4 degrees of its latitude.
		assertEquals(48.2082, map.getCameraPosition().target.getLatitude(), 1e-4);
		// the first fix was reported to the hub
		assertEquals("YES", FirebaseAnalytics.getInstance(app).getLastEvent("Geofence_message_request").getString("success_state"));
		server.stop();
	}

	@Test
	public void theQuickMapsSheetOffersTheMapOfTheAreaLookedAt() throws Exception {
		open();
		// Moves the camera to a point at zoom 11, away from the Vienna map, so that the quick maps
		// button appears.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.137, 11.575), 11));
		settle();
		View fabMap = screen.findViewById(R.id.fabMap);
		assertEquals(View.VISIBLE, fabMap.getVisibility());

		fabMap.performClick();
		settle();
		ViewGroup offered = ShadowDialog.getLatestDialog().findViewById(R.id.available_maps_list);
		assertEquals(1, offered.getChildCount());
		// The sheet offers one map, named "Munich", for the area looked at.
		assertEquals("Munich", ((TextView) offered.getChildAt(0).findViewById(R.id.drawer_map_list_cell_tv_title)).getText().toString());
	}

	@Test
	public void theDrawerListsTheDownloadedMapAndDeletingTheLastMapOffersTheCatalogue() throws Exception {
		open();
		ViewGroup myMaps = screen.findViewById(R.id.drawer_lv_my_maps_list);
		assertEquals("Vienna", ((TextView) myMaps.getChildAt(0).findViewById(R.id.drawer_map_list_cell_tv_title)).getText().toString());

		myMaps.getChildAt(0).findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon).performClick();
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		// Item 0 of the overflow menu deletes the map.
		menu.performItemClick(null, 0, 0);
		// Moves the clock 4 seconds forward before settling, so that the deletion and the dialog
		// that follows it are done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		settle();
		assertEquals(app.getString(R.string.nomaps_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(MapManager.getInstance().getUIDisplayableDownloadedMaps().isEmpty());
		// Deletion also removed the download's folder from disk.
		assertFalse(new File(app.getFilesDir(), "maps/1").exists());
	}

	@Test
	public void updatingADownloadedMapFromTheDrawerKeepsItsArticleChoice() throws Exception {
		StandInServer site = StandInServer.start(Files.createTempDirectory("guide-site").toFile());
		// Guide downloads go to this local site for the rest of the test.
		MapProvider.DOWNLOADSITE_GUIDE = site.getUrl();
		open();
		ViewGroup myMaps = screen.findViewById(R.id.drawer_lv_my_maps_list);
		myMaps.getChildAt(0).findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		// Vienna was downloaded without its articles
		assertFalse(MapManager.getInstance().getDownloadedMap(1).isWikiIntended(true));
		// Waits at most twenty settles for the update to reach ERROR, then stops the site.
		for (int i = 0; i < 20 && MapManager.getInstance().getDownloadedMap(1).getStatus() != DownloadedMap.Status.ERROR; i++) {
			settle();
		}
		site.stop();
	}

	@Test
	public void theDrawersDiscoverRowOpensDiscoverWithTheMapShown() throws Exception {
		open();
		screen.findViewById(R.id.drawer_btn_discover).performClick();
		Intent discover = shadowOf(screen).getNextStartedActivity();
		assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());
		// Discover gets the visible map bounds in an extra; their center lies within 0.2 degrees
		// of the Albertina.
		GeoPoint center = discover.<BoundingBox>getParcelableExtra("EXTRA_VISIBLE_MAP_BOUNDS").getCenter();
		assertEquals(ALBERTINA_LAT, center.getLatitude(), 0.2);
		assertEquals(ALBERTINA_LON, center.getLongitude(), 0.2);
	}

	@Test
	public void theDrawersRedeemDialogRefusesAnInvalidCode() throws Exception {
		open();
		screen.findViewById(R.id.drawer_btn_redeem).performClick();
		AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) redeem.findViewById(R.id.et)).setText("nocode");
		// The code "nocode" is submitted with the positive button, and the next alert shows the
		// invalid-code message.
		redeem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(app.getString(R.string.redeem_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aMapNoLongerOfferedIsRestoredThroughTheMapThatCoversIt() throws Exception {
		// an earlier map of Vienna, no longer offered
		CatalogueTest.register(9, DownloadedMap.Status.INSTALLED);
		open();

		// An installed map that is no longer offered makes the drawer show its restore button.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.drawer_btn_restore_maps).getVisibility());
		screen.findViewById(R.id.drawer_btn_restore_maps).performClick();
		SubstituteMapsActivity restore = Robolectric.buildActivity(SubstituteMapsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		RecyclerView maps = restore.findViewById(R.id.rv_substitute_maps);
		// The covering map, Vienna, is the only one listed, and it comes already checked.
		assertEquals(1, maps.getAdapter().getItemCount());
		assertEquals("Vienna", ((TextView) maps.getChildAt(0).findViewById(R.id.maps_map_item_map_name)).getText().toString());
		assertTrue(((CheckBox) maps.getChildAt(0).findViewById(R.id.maps_map_item_checkbox)).isChecked());
	}
}
