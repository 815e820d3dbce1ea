/*
 * Robolectric tests of the place screens on a 360x640 dp configuration. One test saves a place
 * built from hub JSON and opens PoiActivity for it. One serves two images for a map object from a
 * StandInServer rooted in the temporary folder, waits for the detail screen to load them, and
 * checks the intent it builds for the full-screen pager. The last feeds three parceled HubImages
 * straight to that pager and checks that back press returns the page last shown. The only state
 * the tests share is the folder rule, which gives each test a fresh root.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailImagePagerActivity;
import com.elbedor.android.lib.ui.views.TouchImageViewPager;
import com.elbedor.stubs.StandInServer;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/** The newer place screen and the full-screen images of a POI. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PoiScreenTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so files the server
	 * writes never reach the next test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aSavedPlaceOpensWithItsNameAndCategory() throws Exception {
		// Walks the app start from the launch screen into the main activity, then finishes that
		// activity: the test needs the start's initialisation, not the map screen.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Gson's default parsing accepts the unquoted names and single-quoted strings in this
		// JSON; offlineCategoryId 1 is what the screen later shows as "Sights".
		Place museum = PlaceFactory.createFromHubPlace(new Gson().fromJson(
				"{uniqueId:1001, name:'Albertina', lat:48.2045, lng:16.3681, offlineCategoryId:1, locationDescription:'Innere Stadt'}",
				HubPlace.class), cr);
		// The place is marked saved before it is persisted, so the stored row is one that
		// querySaved returns.
		museum.setSaved(true);
		museum.persist(cr);

		// The place is read back through the content resolver rather than reusing the in-memory
		// object, so the screen gets what storage kept; next() throws NoSuchElementException if
		// nothing was saved.
		Place saved = PlaceFactory.querySaved(cr).iterator().next();
		// setup() runs create, start and resume and makes the activity visible, so the views below
		// are already filled.
		Activity screen = Robolectric.buildActivity(PoiActivity.class,
				PoiActivity.getDefaultIntent(RuntimeEnvironment.getApplication(), saved, null, PoiActivity.ScreenSource.TOP_PLACES)).setup().get();
		assertEquals("Albertina", ((TextView) screen.findViewById(R.id.tv_poi_name)).getText().toString());
		assertEquals("Sights", ((TextView) screen.findViewById(R.id.tv_poi_category)).getText().toString());
		LinearLayout rows = screen.findViewById(R.id.ll_poi_information_view);
		// The locationDescription from the JSON is expected in the first child of the information
		// layout.
		assertEquals("Innere Stadt", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_type_b_first_text)).getText().toString());
	}

	/**
	 * Builds a HubImage by writing a parcel in the order that CREATOR reads it: preview URL, large
	 * URL, then a null third string.
	 */
	private static HubImage image(String name) {
		Parcel parcel = Parcel.obtain();
		parcel.writeString("http://127.0.0.1:9/" + name + "_preview.jpg");
		parcel.writeString("http://127.0.0.1:9/" + name + "_large.jpg");
		parcel.writeString(null);
		// Rewinds the parcel so that reading starts at the first string written; otherwise the
		// read position would sit past the written data.
		parcel.setDataPosition(0);
		return HubImage.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void aMapObjectsImagesAtTheHubShowInItsDetails() throws Exception {
		StandInServer server = StandInServer.start(folder.getRoot());
		try {
			// The hub base URL is set before the app starts, so the start and the image requests
			// both go to the local server.
			ElbedorBuildConfig.HUB_URL = server.getUrl() + "hub/";
			AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
			ViennaMap.register();
			// The path is relative to the working directory, so the test must run from the module
			// root; the same PNG bytes serve as both images.
			byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_notify.png"));
			// Two images under the museum's hub path, numbered 1 and 2, which is why the pager
			// later expects exactly 2 pages.
			server.getHub().putImage("poi/" + ViennaMap.MUSEUM + "/images/1", png);
			server.getHub().putImage("poi/" + ViennaMap.MUSEUM + "/images/2", png);
			MapObject museum = new MapObject(ViennaMap.MAP_ID, PoiProvider.getInstance().getPoi(ViennaMap.MAP_ID, ViennaMap.MUSEUM), null, null, false);
			PoiDetailActivity screen = Robolectric.buildActivity(PoiDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), PoiDetailActivity.class)
					.putExtra(PoiDetailActivity.EXTRA_CURRENT_MAP_ID, ViennaMap.MAP_ID).putExtra(PoiDetailActivity.EXTRA_MAP_OBJECT, museum)).setup().get();
			ViewPager pages = screen.findViewById(R.id.pager);
			View header = screen.findViewById(R.id.iv_poi_cover_image_placeholder);
			// Polls for at most 200 rounds, each draining the app's pending work and advancing the
			// main looper by 100 ms, so at most about 20 s of simulated time; it stops once the
			// cover placeholder is no longer VISIBLE, and the assertions fail if it never hides.
			for (int i = 0; i < 200 && header.getVisibility() == View.VISIBLE; i++) {
				AppStart.idle();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals(2, pages.getAdapter().getCount());
			// INVISIBLE rather than GONE is the state expected once the images have loaded.
			assertEquals(View.INVISIBLE, header.getVisibility());

			// Selects the second page so the full-screen pager is asked to open at index 1.
			pages.setCurrentItem(1);
			screen.getFragment().startPoiDetailImagePagerActivity();
			// The detail screen starts the pager for a result; the test checks that intent without
			// launching the activity.
			Intent fullScreen = shadowOf(screen).getNextStartedActivityForResult().intent;
			assertEquals(2, fullScreen.getParcelableArrayListExtra(PoiDetailImagePagerActivity.EXTRA_HUB_IMAGES).size());
			assertEquals(1, fullScreen.getIntExtra(PoiDetailImagePagerActivity.EXTRA_POSITION, -1));
		} finally {
			// Stopping the server in finally frees it even when an assertion has failed.
			server.stop();
		}
	}

	@Test
	public void theImagePagerReturnsThePickedPosition() throws Exception {
		// Three images in order, so position 1 is "hall" and position 2 is "garden".
		ArrayList<HubImage> images = new ArrayList<>();
		for (String name : new String[] { "front", "hall", "garden" }) {
			images.add(image(name));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiDetailImagePagerActivity.class)
				.putParcelableArrayListExtra(PoiDetailImagePagerActivity.EXTRA_HUB_IMAGES, images)
				.putExtra(PoiDetailImagePagerActivity.EXTRA_POSITION, 1);
		PoiDetailImagePagerActivity pager = Robolectric.buildActivity(PoiDetailImagePagerActivity.class, intent).setup().get();
		TouchImageViewPager pages = pager.findViewById(R.id.fragment_poi_detail_image_pager);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());

		// Moving to page 2 and pressing back makes the pager finish with RESULT_OK and the
		// position it then shows, 2, rather than the starting position 1.
		pages.setCurrentItem(2);
		pager.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		assertEquals(2, shadowOf(pager).getResultIntent().getIntExtra(PoiDetailImagePagerActivity.EXTRA_POSITION, -1));
	}
}
