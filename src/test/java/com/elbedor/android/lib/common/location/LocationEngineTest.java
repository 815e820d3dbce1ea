/*
 * Checks LocationEngine against Robolectric's location manager. getInstance gives null until fine
 * location is granted. refreshLastLocation hands the last known GPS fix to registered listeners,
 * and getRecentLocation returns it only when it is young enough. After start(), a newer and more
 * accurate fix is passed on. A later fix that is far less accurate is kept out.
 */
package com.elbedor.android.lib.common.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {

	/**
	 * All fixes share one position, so only the time and the accuracy in metres decide which one
	 * is taken.
	 */
	private static Location fix(long time, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.2);
		location.setLongitude(16.37);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void handsABetterFixOnAndKeepsAWorseOneOut() {
		Application app = RuntimeEnvironment.getApplication();
		// Without the fine location permission, no engine is created.
		assertNull(LocationEngine.getInstance(app));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		long now = System.currentTimeMillis();
		// The last known fix is 60 s old and accurate to 50 m.
		Location known = fix(now - 60000, 50);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);

		LocationEngine engine = LocationEngine.getInstance(app);
		List<Location> received = new ArrayList<>();
		engine.registerLocationUpdateListener(new LocationEngine.LocationUpdateListener() {
			@Override
			public void onLocationUpdate(Location location) {
				received.add(location);
			}

			@Override
			public void onLocationClear() {
			}

			@Override
			public void onCompassUpdate(float azimuth) {
			}

			@Override
			public void onCompassClear() {
			}
		});
		// refreshLastLocation(true) returns the known fix and hands it to the listener, which
		// makes it the first entry of received.
		assertEquals(known, engine.refreshLastLocation(true));
		assertEquals(known, engine.getRecentLocation(10 * 60 * 1000));
		// The fix is 60 s old, so it is within 10 minutes but not within 30 s.
		assertNull(engine.getRecentLocation(30000));

		engine.start();
		Location better = fix(now, 10);
		shadowOf(locationManager).simulateLocation(better);
		// Although 1 s newer, this fix is accurate only to 500 m against 10 m, so it must not be
		// passed on.
		shadowOf(locationManager).simulateLocation(fix(now + 1000, 500));
		// Idling the main looper delivers the queued location callbacks before the checks run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(known, better), received);
		assertEquals(LocationEngine.STATUS_FIX, engine.getStatus());
		// The rejected fix does not replace the better one as the last location.
		assertEquals(better, engine.getLastLocation());
	}
}
