package com.elbedor.android.citymaps2go;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command. Robolectric plays the device; the stand-in server stands in for
 * the download sites; the app starts from its launcher activity as the launcher starts it, the
 * main looper runs until setup hands over, and the screen that shows is named and drawn to
 * target/start.png. With -Dstart.map=true the device already holds the downloaded Vienna map: a
 * first start sets the app up, the map is registered as a finished download registers it, and
 * the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(new File("target/stand-in-server"));
		// Set before the app starts, so its downloads and hub requests go to the local server.
		MapProvider.DOWNLOADSITE = server.getUrl();
		MapProvider.DOWNLOADSITE_WIKI = server.getUrl();
		ElbedorBuildConfig.HUB_URL = server.getUrl() + "hub/";

		Activity screen = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
		// Boolean.getBoolean reads the system property; only "true", in any letter case, turns it
		// on.
		if (Boolean.getBoolean("start.map")) {
			ViennaMap.register();
			// The first screen is finished so the second launch starts as a fresh start would.
			screen.finish();
			screen = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
		}
		System.out.println("Showing: " + screen.getClass().getName());

		// the display draws frames while the map's tiles come in
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A fixed 40 rounds of drawing and idling, with no check that the tiles arrived.
		for (int i = 0; i < 40; i++) {
			decor.draw(canvas);
			AppStart.idle();
		}
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// a dialog has a window of its own, drawn here over the middle of the screen
			View dialogView = dialog.getWindow().getDecorView();
			// Centres the dialog. For example, a 360-wide screen and a 300-wide dialog shift it by
			// (360 - 300) / 2 = 30.
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		write(bitmap, "target/start.png");
		server.stop();
	}

	/**
	 * The newer main screen, as the account screens and the drawer open it: the downloaded Vienna
	 * map of the newer catalogue with a saved place, drawn to target/map.png.
	 */
	@Test
	public void newerMapScreen() throws Exception {
		// The first start sets the app up before the map is installed.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		NewerMapScreenTest.installVienna();
		NewerMapScreenTest.saveAlbertina();
		Activity screen = NewerMapScreenTest.showVienna();
		System.out.println("Showing: " + screen.getClass().getName());
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		write(bitmap, "target/map.png");
	}

	private static void write(Bitmap bitmap, String path) throws Exception {
		// The target folder must exist, or the stream fails to open.
		File png = new File(path);
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
