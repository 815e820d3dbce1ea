package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The newer main screen: the Mapbox map of a downloaded map with the saved places on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NewerMapScreenTest {

	private Application app;

	@Before
	public void startWithTheViennaMap() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		app = RuntimeEnvironment.getApplication();
		installVienna();
	}

	/** Map 1 of the newer catalogue as its finished download leaves it: its tiles and style, registered as installed. */
	static void installVienna() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(app.getFilesDir(), "maps/1");
		folder.mkdirs();
		new File(folder, "tiles.db").createNewFile();
		new File(folder, "style.db").createNewFile();
		DownloadedMap vienna = new DownloadedMap(MapManager.getInstance().getAvailableMap(1), false, folder);
		vienna.setStatus(DownloadedMap.Status.INSTALLED);
		vienna.persist(app.getContentResolver());
		vienna.sendChangeBroadcast(LocalBroadcastManager.getInstance(app));
	}

	/** Runs the main looper on past the map's camera animations, giving the background threads their turn. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	@Test
	public void aDownloadedMapsTilesReachTheMapRendererOnceUntilTheMapIsDeleted() throws Exception {
		settle();
		List<LatLngBounds> tiles = OfflineManager.getInstance(app).getTileDatabaseBounds();
		assertEquals(1, tiles.size());
		assertEquals(48.3230, tiles.get(0).getLatNorth(), 1e-6);
		assertEquals(16.1826, tiles.get(0).getLonWest(), 1e-6);

		MapManager.getInstance().deleteDownloadedMap(MapManager.getInstance().getDownloadedMap(1));
		assertTrue(OfflineManager.getInstance(app).getTileDatabaseBounds().isEmpty());
	}
}
