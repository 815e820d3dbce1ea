package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.AllMapsActivity;
import com.elbedor.android.lib.activities.BuyProActivity;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.MyMapsActivity1;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The way to a first map: the no-maps hint opens the catalogue, the catalogue leads to Vienna's
 * download page, the download from the site lands in My maps, and My maps shows it on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GetAMapTest {

	@Test
	public void theCatalogueLeadsFromTheHintToTheDownloadPage() throws Exception {
		// AppStart.next moves from the launched activity to CityMaps2GoActivity, whose dialog is
		// pressed next.
		CityMaps2GoActivity main = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the button's work run before the started activity is read.
		AppStart.idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("com.elbedor.allmaps", next.getAction());

		Activity countries = Robolectric.buildActivity(AllMapsActivity.class, next).setup().get();
		// Row 0 of the countries and row 1 of the map types lead to the map list.
		Activity mapTypes = Robolectric.buildActivity(AllMapsActivity.class, pick(countries, 0, AllMapsActivity.class)).setup().get();
		Activity maps = Robolectric.buildActivity(AllMapsActivity.class, pick(mapTypes, 1, AllMapsActivity.class)).setup().get();
		// Row 0 of the maps opens the download page with Vienna's id as the "mapId" extra.
		assertEquals(ViennaMap.MAP_ID, pick(maps, 0, BuyProActivity.class).getIntExtra("mapId", 0));
	}

	@Test
	public void theDownloadedMapIsListedAndShown() throws Exception {
		File site = Files.createTempDirectory("download-site").toFile();
		zipVienna(new File(site, "vienna.ulmbin.zip"));
		StandInServer server = StandInServer.start(site);
		// The zip is served under the name vienna.ulmbin.zip in the site's root.
		MapProvider.DOWNLOADSITE = server.getUrl();
		try {
			CityMaps2GoActivity main = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
			CityMaps2GoActivity.startBuyProActivity(main, ViennaMap.MAP_ID);
			BuyProActivity page = AppStart.next(main, BuyProActivity.class).get();
			// Whatever the toggle's initial state, the download runs with download_plus unchecked.
			if (((android.widget.ToggleButton) page.findViewById(R.id.download_plus)).isChecked()) {
				page.findViewById(R.id.download_plus).performClick();
			}
			page.findViewById(R.id.download_download).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idles up to 100 times until the page starts its next screen, which happens after the
			// download has finished.
			for (int i = 0; i < 100 && shadowOf(page).peekNextStartedActivity() == null; i++) {
				AppStart.idle();
			}
			assertTrue(MapProvider.getInstance().isDownloaded(ViennaMap.MAP_ID));

			// The screen the page started must be MyMapsActivity1, listing the one downloaded map.
			Activity myMaps = AppStart.next(page, MyMapsActivity1.class).get();
			ListView list = myMaps.findViewById(android.R.id.list);
			assertEquals(1, list.getCount());
			// Clicking the only row must start the viewmap action for Vienna.
			shadowOf(list).performItemClick(0);
			Intent show = shadowOf(myMaps).getNextStartedActivity();
			assertEquals("com.elbedor.viewmap", show.getAction());
			assertEquals(ViennaMap.MAP_ID, show.getIntExtra("mapId", 0));
		} finally {
			server.stop();
		}
	}

	/** Clicks a row of the screen's list; what it starts, a screen of the class expected. */
	private static Intent pick(Activity screen, int row, Class<? extends Activity> expected) {
		ListView list = screen.findViewById(android.R.id.list);
		// Lays out the rows so the click can reach them.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void zipVienna(File zip) throws Exception {
		File files = Files.createTempDirectory("vienna").toFile();
		ViennaMap.write(files);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries take only the file names, so the zip is flat.
			for (File file : files.listFiles()) {
				out.putNextEntry(new ZipEntry(file.getName()));
				try (FileInputStream in = new FileInputStream(file)) {
					// Copies the file into the current entry; the zip stream stays open for the
					// next entry.
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}
}
