/*
 * Tests the main map screen in Robolectric: each test starts CityMaps2GoActivity with the Vienna
 * map registered, then acts through the options menu, the map view's PinsOverlay or a new intent.
 * It checks the map center, zoom, location mode, stored pins, visible pins or the activity
 * started. The controller and map view fields are set fresh before each test, and the controller
 * is torn down after it.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.ElbedorMapFragment;
import com.elbedor.android.lib.activities.ListBookmarksFragment.BookmarkAndPin;
import com.elbedor.android.lib.activities.ViewPoiActivity;
import com.elbedor.android.lib.db.LocalDataProvider;
import com.elbedor.android.lib.views.ElbedorMapView;
import com.elbedor.android.lib.views.PinsOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** The main screen with the Vienna map: location, the user's pins, tapped POIs and POI markers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapScreenTest {

	private ActivityController<CityMaps2GoActivity> screen;
	private ElbedorMapView mapView;

	@Before
	public void startWithTheMap() throws Exception {
		// A first start of the main screen runs and finishes before ViennaMap.register(); only the
		// second start, made after registering, is the screen under test.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		screen = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class);
		mapView = screen.get().getMapView();
	}

	@After
	public void leave() {
		// Walks the controller through pause, stop and destroy in lifecycle order, so each test
		// ends with the screen torn down.
		screen.pause().stop().destroy();
	}

	@Test
	public void myLocationCentersTheMapUntilSwitchedOff() throws Exception {
		LocationManager locationManager = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.2100);
		here.setLongitude(16.3800);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		// The provider is enabled and given a last known fix before the menu item is chosen, so
		// the first selection already has a position to center on; the 1e-5 tolerance is in
		// degrees.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mylocation));
		ElbedorMapFragment map = screen.get().getMapFragment();
		assertEquals(ElbedorMapFragment.LocationMode.CENTER, map.getLocationMode());
		assertEquals(48.2100, mapView.getMapCenter().getLatitude(), 1e-5);
		assertEquals(16.3800, mapView.getMapCenter().getLongitude(), 1e-5);

		// Selecting the same item a second time switches the mode from CENTER to DISABLED.
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mylocation));
		assertEquals(ElbedorMapFragment.LocationMode.DISABLED, map.getLocationMode());
	}

	@Test
	public void myLocationCentersTheMapOnTheFirstFix() throws Exception {
		LocationManager locationManager = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
		// No last known fix is set here: the mode is switched on and zoom is set to 14 before any
		// fix arrives, so the asserted zoom of 18 can only come from handling the simulated first
		// fix.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mylocation));
		mapView.getController().setZoom(14);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.2100);
		here.setLongitude(16.3800);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(here);
		AppStart.idle();

		assertEquals(48.2100, mapView.getMapCenter().getLatitude(), 1e-5);
		assertEquals(16.3800, mapView.getMapCenter().getLongitude(), 1e-5);
		assertEquals(18, mapView.getZoomLevel());
	}

	@Test
	public void longPressOnTheMapSetsAPin() throws Exception {
		// The long press goes straight to the overlay's handler; the pin is read back from
		// LocalDataProvider, where exactly one must exist with the localized my_pin name and the
		// pressed latitude.
		pinsOverlay().onLongPress(new GeoPoint(48.2070, 16.3700), mapView);
		AppStart.idle();

		List<BookmarkAndPin> pins = LocalDataProvider.findPins(screen.get());
		assertEquals(1, pins.size());
		assertEquals(screen.get().getString(R.string.my_pin), pins.get(0).getName());
		assertEquals(48.2070, pins.get(0).getPoint().getLatitude(), 1e-5);
	}

	@Test
	public void tappedPoiGetsABalloonThatOpensIt() throws Exception {
		// The same point is tapped twice. The first tap must only report that it was handled. The
		// second, made after StartTest.drawUntilTilesShow, must start ViewPoiActivity with the
		// museum's id under poiid.
		mapView.getController().setZoom(17);
		GeoPoint nearTheMuseum = new GeoPoint(48.20452, 16.36812);
		mapView.getController().setCenter(nearTheMuseum);
		AppStart.idle();

		assertTrue(pinsOverlay().onTap(nearTheMuseum, mapView));
		StartTest.drawUntilTilesShow(mapView);
		assertTrue(pinsOverlay().onTap(nearTheMuseum, mapView));
		Intent opened = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(ViewPoiActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(ViennaMap.MUSEUM, opened.getLongExtra("poiid", 0));
	}

	@Test
	public void listedPoisOfACategoryAreMarkedOnTheMap() throws Exception {
		// Extras ask for POIs of category 2 at level 1 on map ViennaMap.MAP_ID; the intent is
		// delivered as a new intent between pause and resume.
		Bundle foodAndDrink = new Bundle();
		foodAndDrink.putBoolean("listpois", true);
		foodAndDrink.putInt("cat", 2);
		foodAndDrink.putInt("level", 1);
		Intent intent = new Intent(screen.get(), CityMaps2GoActivity.class).setAction("com.elbedor.viewmap")
				.putExtras(foodAndDrink).putExtra("mapId", ViennaMap.MAP_ID);
		screen.pause().newIntent(intent).resume();
		// Idles at most 40 times until the restaurant's pin shows, so a pin that never appears
		// fails the assertion below instead of hanging the test.
		for (int i = 0; i < 40 && !screen.get().getMapFragment().isPinForPoiVisible(ViennaMap.RESTAURANT); i++) {
			AppStart.idle();
		}

		ElbedorMapFragment map = screen.get().getMapFragment();
		assertTrue(map.isPinForPoiVisible(ViennaMap.RESTAURANT));
		assertFalse("not of the category", map.isPinForPoiVisible(ViennaMap.MUSEUM));
	}

	/**
	 * Returns the first PinsOverlay among the map view's overlays; if there is none, it throws
	 * AssertionError and fails the calling test.
	 */
	private PinsOverlay pinsOverlay() {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof PinsOverlay) {
				return (PinsOverlay) overlay;
			}
		}
		throw new AssertionError("no pins overlay");
	}
}
