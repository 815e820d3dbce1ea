/*
 * Starts the app through AppStart and checks what the map screen shows once setup hands over: the
 * no-maps hint on a first start, a registered Vienna map drawn from its tiles, the start counters
 * in the default preferences, center and zoom kept across a stop, and the error dialog when no
 * storage is usable. Each test drives the launch and the hand-over to CityMaps2GoActivity itself.
 * isLand, in565 and drawUntilTilesShow work together to read the drawn center pixel and compare it
 * with the land colours.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.views.ElbedorMapView;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The start from the launcher, through setup, to the main map screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

	@Test
	public void firstStartHandsOverToTheMapScreenWithTheNoMapsHint() throws Exception {
		// AppStart.next takes the launched activity and returns the controller of the
		// CityMaps2GoActivity it hands over to; with no map registered, the map view has no center
		// map.
		CityMaps2GoActivity screen = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();

		AlertDialog hint = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.nomaps_hint), ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
		assertNull(screen.getMapView().getCenterMap());
		assertFalse(MapProvider.getInstance().hasPlusPackage());
		assertTrue("billing set up with the market, which restored nothing", MapProvider.getInstance().isBillingReady());
	}

	@Test
	public void registeredMapIsShownFromItsTiles() throws Exception {
		// A first start sets the app up so ViennaMap.register has a set-up app to write into;
		// finishing that screen lets the second launch open a new one that picks the registered
		// map.
		CityMaps2GoActivity first = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
		ViennaMap.register();
		first.finish();

		CityMaps2GoActivity screen = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
		ElbedorMapView mapView = screen.getMapView();
		assertEquals(ViennaMap.MAP_ID, mapView.getCenterMap().getId());
		assertEquals(ViennaMap.CENTER_LAT, mapView.getMapCenter().getLatitude(), 1e-5);
		// A map shown without stored state opens at zoom 12; the map-state test below shows a
		// stored zoom taking its place.
		assertEquals(12, mapView.getZoomLevel());

		// The center pixel only means something after the tiles have been drawn, so
		// drawUntilTilesShow draws and idles the looper until land shows there.
		int center = drawUntilTilesShow(mapView);
		assertTrue("land of the map at the center, was " + Integer.toHexString(center), isLand(center));
		assertTrue("the map's showing was tracked, as the user agreed to",
				EasyTracker.getTracker().getSentHits().contains("event|log|showMap|Vienna|1"));
	}

	@Test
	public void startsAreCountedAndTheFirstIsKept() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The default 0 stands for a missing value, so a positive time proves the first start
		// wrote it.
		long firstStart = prefs.getLong("firstappstart", 0);
		assertTrue(firstStart > 0);

		// The second launch raises appstarts to 2 even without get(), and must leave firstappstart
		// as it was.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class);
		assertEquals(2, prefs.getInt("appstarts", 0));
		assertEquals(firstStart, prefs.getLong("firstappstart", 0));
	}

	@Test
	public void mapStateIsStoredWhenLeftAndRestoredOnTheNextStart() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		ActivityController<CityMaps2GoActivity> screen = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class);
		screen.get().getMapView().getController().setCenter(new GeoPoint(48.2000, 16.3600));
		screen.get().getMapView().getController().setZoom(15);
		// Pausing, stopping and destroying runs the lifecycle steps in which the screen stores its
		// state, so the next launch can restore center 48.2, 16.36 and zoom 15.
		screen.pause().stop().destroy();

		ElbedorMapView mapView = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().getMapView();
		assertEquals(48.2000, mapView.getMapCenter().getLatitude(), 1e-5);
		assertEquals(16.3600, mapView.getMapCenter().getLongitude(), 1e-5);
		assertEquals(15, mapView.getZoomLevel());
	}

	@Test
	public void withoutStorageTheStartShowsTheErrorAndEnds() throws Exception {
		// the app's external files folder is taken by a file, so no map can be stored
		File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Deleting the folder and creating a file at its path leaves the path taken but not a
		// directory; createNewFile must return true or the setup itself failed.
		external.delete();
		assertTrue(external.createNewFile());

		// Without storage there is no hand-over to the map screen, so the launch's own
		// MainActivity is kept and AppStart.next is not called.
		MainActivity main = AppStart.launch().get();
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(error);
		assertEquals(main.getString(R.string.external_storage_error),
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// Clicking the positive button and idling the looper lets the dialog's listener run, which
		// finishes the activity.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		assertTrue(main.isFinishing());
	}

	/** The renderer's land colours, as the map's 16-bit tiles keep them. */
	static boolean isLand(int pixel) {
		// Each land colour is passed through in565 first, because the tiles are 16-bit and their
		// pixels would not equal the full 32-bit constants.
		return pixel == in565(0xFFF2EFE9) || pixel == in565(0xFFE3DDCF);
	}

	/**
	 * A 1x1 RGB_565 bitmap is filled with the colour and read back, giving the colour as 16-bit
	 * storage returns it.
	 */
	private static int in565(int color) {
		Bitmap tile = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		tile.eraseColor(color);
		return tile.getPixel(0, 0);
	}

	/** Draws the map until its generator has drawn the tile under the center; its pixel there. */
	static int drawUntilTilesShow(ElbedorMapView mapView) throws InterruptedException {
		// The ARGB_8888 bitmap is sized to the map view so its center matches the view's center.
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		int pixel = 0;
		// At most 100 rounds of drawing and reading the center pixel, idling between rounds; if
		// land never shows, the last pixel is returned so the caller's message can print it in
		// hex.
		for (int i = 0; i < 100; i++) {
			mapView.draw(new Canvas(bitmap));
			pixel = bitmap.getPixel(mapView.getWidth() / 2, mapView.getHeight() / 2);
			if (isLand(pixel)) {
				break;
			}
			AppStart.idle();
		}
		return pixel;
	}
}
