package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.geofence.GeofenceManager;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.service.GeofenceService;
import com.elbedor.android.lib.service.LocationAlarmService;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.stubs.StandInServer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The device's location in the background: the Discover geofences around the maps, whose
 * transitions Play services sends to GeofenceService, and the location alarm that the app's start sets.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Started anew in start() and stopped in stop(), so no test sees another test's hub state.
	 */
	private StandInServer server;
	private Application app;
	/**
	 * Read through its shadow to find the notifications the app posted.
	 */
	private NotificationManager notifications;
	private LocationManager locationManager;

	@Before
	public void start() throws Exception {
		// what the app's start asked of the geofencing runs before the user allows the location
		AppStart.idle();
		AppStart.newProcess();
		server = StandInServer.start(folder.getRoot());
		// A static field, so it is set again in each start() to reach the server started for that
		// test; every hub request goes to the server's hub/ path.
		ElbedorBuildConfig.HUB_URL = server.getUrl() + "hub/";
		app = RuntimeEnvironment.getApplication();
		// The location reads and the notification that the geofence test awaits both need these
		// permissions granted first.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The planted fixes belong to the GPS provider, which must be enabled for the app to use
		// them.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Builds a GPS fix at the Vienna map's centre with 20 m accuracy and the given time. It
	 * becomes the provider's last known location, so any code reading the last location sees it.
	 * The fix is returned so the tests can compare its time.
	 */
	private Location fixInVienna(long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(ViennaMap.CENTER_LAT);
		location.setLongitude(ViennaMap.CENTER_LON);
		location.setAccuracy(20);
		location.setTime(time);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		return location;
	}

	/** Runs the service that the host started until it stops itself, the main thread running meanwhile. */
	private <T extends Service> void runStartedService(Class<T> type) throws InterruptedException {
		// If the code started no service this is null and the next line throws, so a missing start
		// fails here.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Creates the service with the started intent and delivers one start command with no flags
		// and start id 1.
		T service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
		// Idles at most 200 times and stops as soon as the service has called stopSelf, so a
		// service that never stops fails the assertion below rather than hanging.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			AppStart.idle();
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void dwellingInAMapsGeofenceTheFirstTimePostsTheNotificationThatOpensDiscover() throws Exception {
		// A current time keeps the fix fresh for any code that checks the age of the last
		// location.
		Location here = fixInVienna(System.currentTimeMillis());
		// as the app's start does, now that the location may be used
		GeofenceManager.getInstance(app).addDiscoverGeofences();
		// Lets the geofence registration finish before a transition is fired against it.
		AppStart.idle();

		// A dwell at the fix's place; the service this starts must be GeofenceService, as
		// runStartedService checks.
		LocationServices.GeofencingApi.transition(here, Geofence.GEOFENCE_TRANSITION_DWELL);
		runStartedService(GeofenceService.class);
		// posted once the hub has answered the report of the location
		for (int i = 0; i < 200 && shadowOf(notifications).size() == 0; i++) {
			AppStart.idle();
		}
		// Looks the notification up by the id it is expected under; a null here would fail on the
		// next line. The title names the map whose fence was entered.
		Notification notification = shadowOf(notifications).getNotification(0x00010000);
		assertEquals("Welcome to Vienna", notification.extras.getString(Notification.EXTRA_TITLE));
		// The content intent's saved intent must target DiscoverActivity.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DiscoverActivity.class.getName(), open.getComponent().getClassName());
		// Running the activity through its lifecycle with that intent sets the launch trigger
		// checked next to "geofence".
		Robolectric.buildActivity(DiscoverActivity.class, open).setup();
		assertEquals("geofence", CityMaps2GoApplication.get().getAppLaunchTrigger());

		// the map's fence has been visited: dwelling there again posts nothing
		notifications.cancelAll();
		// The same dwell again after cancelAll, so any notification counted below would come from
		// this second transition.
		LocationServices.GeofencingApi.transition(here, Geofence.GEOFENCE_TRANSITION_DWELL);
		runStartedService(GeofenceService.class);
		AppStart.idle();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void theLocationAlarmTracksTheLastLocationAtMostOnceInHalfAnHour() throws Exception {
		// The stored event time is compared to this fix's time, so it has to be the fix the alarm
		// service reads.
		Location here = fixInVienna(System.currentTimeMillis());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm the app's start scheduled; its PendingIntent must target LocationAlarmService.
		// A null here means nothing was scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(LocationAlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// with usage tracking switched off in the settings, no location is stored
		TrackingManager.getInstance().setUsageTrackingEnabled(false);
		alarms.fireAlarm(alarm);
		runStartedService(LocationAlarmService.class);
		// 0 means no location event time was stored while tracking was off.
		assertEquals(0, PreferenceHelper.getInstance(app).getTimeOfLastLocationEvent());

		TrackingManager.getInstance().setUsageTrackingEnabled(true);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runStartedService(LocationAlarmService.class);
		// With tracking on, the stored time becomes exactly the time of the planted fix.
		assertEquals(here.getTime(), PreferenceHelper.getInstance(app).getTimeOfLastLocationEvent());

		// a newer fix, but within the half hour
		fixInVienna(here.getTime() + 5 * 60 * 1000);
		// Trace: the first event was stored at time T and the new fix is at T + 300000 ms, five
		// minutes later and inside the half hour, so the stored time stays T.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runStartedService(LocationAlarmService.class);
		assertEquals(here.getTime(), PreferenceHelper.getInstance(app).getTimeOfLastLocationEvent());

		// Counts the Location rows in the events table by polling, since they may be written after
		// the service has stopped. The loop ends at the first poll that finds any row, and each
		// row found must carry the Vienna latitude.
		int stored = 0;
		for (int i = 0; i < 100 && stored == 0; i++) {
			// 100 polls of 20 ms wait up to about two seconds in all.
			Thread.sleep(20);
			try (Cursor c = app.getContentResolver().query(EventsContract.Events.getContentUri(), new String[] { "attributes" },
					"name=?", new String[] { "Location" }, null)) {
				while (c.moveToNext()) {
					assertTrue(c.getString(0), c.getString(0).contains("\"latitude\":\"" + ViennaMap.CENTER_LAT + "\""));
					stored++;
				}
			}
		}
		// Exactly one row: the firing with tracking off and the one inside the half hour stored
		// nothing.
		assertEquals(1, stored);
	}
}
