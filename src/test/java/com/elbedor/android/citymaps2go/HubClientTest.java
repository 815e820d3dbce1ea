package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.requests.ScheduleFirstMessagesRequest;
import com.elbedor.android.lib.hub.sync.SyncFuture;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.hub.tasks.LogoutTask;
import com.elbedor.android.lib.hub.tasks.SignupTask;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.PlaceLoadedFuture;
import com.elbedor.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The hub client against the stand-in hub: accounts, the two-way sync, tokens, images and the event upload. */
@RunWith(RobolectricTestRunner.class)
public class HubClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInServer server;
	private Application app;
	private ContentResolver cr;
	/** What the task listeners heard, in order. */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Handed to every AppStart.runSyncsUntil call of a test, so those calls share it.
	 */
	private final Map<String, Integer> syncsRun = new HashMap<>();

	@Before
	public void startTheHub() throws Exception {
		AppStart.newProcess();
		server = StandInServer.start(folder.getRoot());
		// A static field, set again for each test's newly started server.
		ElbedorBuildConfig.HUB_URL = server.getUrl() + "hub/";
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	@After
	public void stopTheHub() {
		server.stop();
	}

	@Test
	public void savedPlacesAndListsReachTheUsersOtherDevice() throws Exception {
		// The hub holds POI 777, which the device loads by id below.
		server.getHub().putPoi(new JSONObject().put("uniqueId", 777).put("name", "Opera").put("lat", 48.2030).put("lng", 16.3690)
				.put("type", "POI").put("offlineCategoryId", 3));
		signUp("bob@example.com", "secret12");
		HubList trip = new HubList(app, HubList.ListType.PRIVATE, "Trip");
		trip.persist(cr);
		Place pin = PlaceFactory.createUserPin("Meeting point", 48.2070, 16.3700, cr);
		pin.setUserNote("by the fountain");
		trip.addPlace(cr, pin);
		// A user property with value 1; the other device must read the same value back after
		// logging in.
		UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty("UsageTrackingOptOutUserFeature", 1L));
		PlaceLoadedFuture opera = new PlaceLoadedFuture();
		// Loads POI 777 from the hub on the thread pool; the callback persists the loaded place,
		// and the future completes with it.
		PlaceFactory.loadByUniqueIdAsync(777L, null, null, cr, opera, (place, resolver) -> place.persist(resolver), AsyncTask.THREAD_POOL_EXECUTOR);
		// Runs the syncs until the place has loaded, so opera.get() below does not wait.
		AppStart.runSyncsUntil(syncsRun, opera::isDone);
		trip.addPlace(cr, opera.get());
		// a place of a guide's search index, as the search makes it
		server.getHub().putPoi(new JSONObject().put("uniqueId", 1002).put("name", "Figlmüller").put("lat", 48.2090).put("lng", 16.3740)
				.put("type", "POI").put("offlineCategoryId", 2));
		// A search record with only its id and name; the hub already holds POI 1002.
		MapObjectIndexable record = new MapObjectIndexable();
		record.mapobjectID = 1002L;
		record.name = "Figlmüller";
		trip.addPlace(cr, PlaceFactory.createFromSearchIndex(record, 2, "Innere Stadt"));
		// Uploads the list with its three places, the note and the user property, and asserts the
		// sync succeeded.
		sync();

		newDevice();
		assertTrue(HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL).isEmpty());
		// The same email with the password hashed by sha1, as signUp sent it. The login alone
		// brings the list back here, with no separate sync.
		logIn(new AuthRequestWithCredentials.EmailCredentials("bob@example.com", StringHelper.sha1("secret12")));
		List<HubList> lists = HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL);
		assertEquals(1, lists.size());
		assertEquals("Trip", lists.get(0).getName());
		assertEquals(3, lists.get(0).size());
		List<String> saved = new ArrayList<>();
		for (Place place : PlaceFactory.querySaved(cr)) {
			saved.add(place.getName() + ": " + place.getUserNote());
		}
		// Natural ordering makes the comparison independent of query order. Only the pin had a
		// note, so the others read "null" through string concatenation.
		saved.sort(null);
		assertEquals(List.of("Figlmüller: null", "Meeting point: by the fountain", "Opera: null"), saved);
		assertEquals(Long.valueOf(1), UserPropertyManager.getInstance().get("UsageTrackingOptOutUserFeature").getNumberValue(0L));
	}

	@Test
	public void logoutWipesTheLocalAccount() throws Exception {
		signUp("cem@example.com", "secret12");
		new HubList(app, HubList.ListType.PRIVATE, "Trip").persist(cr);

		// The Recorder continues the logout when told it is about to start, so the task runs
		// through.
		new LogoutTask(app, new Recorder(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		AppStart.runSyncsUntil(syncsRun, () -> heard.contains("logoutOk"));

		assertTrue(heard.contains("logoutAboutToStart"));
		// 0 as the user id means no account is left.
		assertEquals(0, ElbedorHub.getInstance(app).peekUserId());
		assertTrue(HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL).isEmpty());
	}

	@Test
	public void eventsWrittenLocallyArriveAtTheHub() throws Exception {
		ContentValues event = new ContentValues();
		event.put("name", "Map_opened");
		event.put("time", 1700000000000L);
		event.put("attributes", "{\"mapId\":\"12\"}");
		cr.insert(EventsContract.Events.getContentUri(), event);

		SyncFuture upload = new SyncFuture();
		ElbedorHub.getInstance(app).requestSyncForAuthority(app, upload, EventsContract.getContentAuthority(), "test", false);
		AppStart.runSyncsUntil(syncsRun, upload::isDone);

		assertTrue(upload.get());
		JSONArray sent = server.getHub().getEvents().get(0).getJSONArray("ev");
		assertEquals("Map_opened", sent.getJSONObject(0).getString("name"));
		assertEquals("12", sent.getJSONObject(0).getJSONObject("attributes").getString("mapId"));
		// The uploaded event is removed from the local events table, so no Map_opened rows remain.
		assertEquals(0, cr.query(EventsContract.Events.getContentUri(), null, "name=?", new String[] { "Map_opened" }, null).getCount());
	}

	@Test
	public void aDroppedAccessTokenIsRenewedWithTheRefreshToken() throws Exception {
		ElbedorHub hub = ElbedorHub.getInstance(app);
		String first = hub.getAccessToken();
		long userId = hub.peekUserId();

		// Drops the access token, so the next request needs a new one.
		hub.invalidateAccessToken();
		// answer records "ok" and refused records the status code, so "ok" means the request
		// succeeded after the token was renewed.
		assertEquals("ok", send(new ScheduleFirstMessagesRequest(this::answer, this::refused)));
		assertNotEquals(first, hub.getAccessToken());
		// The renewal keeps the same user.
		assertEquals(userId, hub.peekUserId());
	}

	@Test
	public void aPlacesCoverImageComesFromTheHub() throws Exception {
		// The image is served under the path poi/777/cover/thumb; its bytes come from one of the
		// app's drawables.
		server.getHub().putImage("poi/777/cover/thumb", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_notify.png")));
		AtomicReference<Bitmap> cover = new AtomicReference<>();
		ElbedorImageLoader.getInstance().getCoverImage(777, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer image, boolean isImmediate) {
				// Volley's ImageLoader can call onResponse immediately with no bitmap before
				// loading, so only a call with a bitmap counts.
				if (image.getBitmap() != null) {
					cover.set(image.getBitmap());
					answer(image);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				refused(error);
			}
		});
		// Up to 200 rounds of 100 ms of main-looper time; the loop ends at the first callback.
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			// the image loader hands its answers over after a short delay
			AppStart.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// 24 is the width the served drawable must decode to.
		assertEquals(24, cover.get().getWidth());
	}

	private void signUp(String email, String password) throws Exception {
		new SignupTask(app, null, new AuthRequestWithCredentials.EmailCredentials(email, StringHelper.sha1(password)), new Recorder(), null)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		AppStart.runSyncsUntil(syncsRun, () -> heard.contains("signupOk"));
	}

	private void logIn(AuthRequestWithCredentials.Credentials credentials) throws Exception {
		// Only entries added after this index count, so an earlier login's result is not taken for
		// this one.
		int before = heard.size();
		new LoginTask(app, credentials, new Recorder(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Ends on either outcome, so a refused login stops the wait too.
		AppStart.runSyncsUntil(syncsRun, () -> heard.subList(before, heard.size()).stream().anyMatch(h -> h.startsWith("loginFailed") || h.equals("loginOk")));
	}

	private void sync() throws Exception {
		SyncFuture sync = new SyncFuture();
		// Syncs the hub data authority, which holds the lists and places.
		ElbedorHub.getInstance(app).requestSyncForAuthority(app, sync, HubContract.getContentAuthority(), "test", false);
		AppStart.runSyncsUntil(syncsRun, sync::isDone);
		assertTrue(sync.get());
	}

	/** The same user's other device: an empty store and no account. */
	private void newDevice() throws Exception {
		// Drops the account first. The provider's helper is then closed through its private field
		// "database" so the database file can be deleted and reopened empty in the new process.
		ElbedorHub.getInstance(app).removeAccount();
		ContentProvider provider = cr.acquireContentProviderClient(HubContract.getContentAuthority()).getLocalContentProvider();
		Field database = provider.getClass().getDeclaredField("database");
		database.setAccessible(true);
		((SQLiteOpenHelper) database.get(provider)).close();
		app.deleteDatabase("hubdata.sqlite");
		AppStart.newProcess();
	}

	private String send(Request<?> request) throws Exception {
		int before = heard.size();
		// Waits until any callback has added to heard and returns that newest entry: "ok", a
		// status code or the error's text.
		ElbedorHub.getInstance(app).query(request);
		AppStart.runSyncsUntil(syncsRun, () -> heard.size() > before);
		return heard.get(heard.size() - 1);
	}

	private void answer(Object response) {
		heard.add("ok");
	}

	private void refused(VolleyError error) {
		// The HTTP status code when the hub answered, otherwise the error itself as text.
		heard.add(String.valueOf(error.networkResponse != null ? error.networkResponse.statusCode : error));
	}

	/** Records what the tasks tell their listeners; confirms a logout, aborts after a failed pre-sync. */
	private class Recorder implements LoginTask.LoginListener, SignupTask.SignupListener, LogoutTask.LogoutListener {
		@Override
		public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(T callback) {
			heard.add("preLoginSyncFailed");
			// Aborting stops the login here instead of letting it go on after the failed sync.
			callback.doAbort();
		}

		@Override
		public void onLoginAboutToStart() {
			heard.add("loginAboutToStart");
		}

		@Override
		public void onLoginFailed(VolleyError error) {
			heard.add("loginFailed " + error.networkResponse.statusCode);
		}

		@Override
		public void onLoginCompletedSuccessfully() {
			heard.add("loginOk");
		}

		@Override
		public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreSignupSyncFailed(T callback) {
			heard.add("preSignupSyncFailed");
			callback.doAbort();
		}

		@Override
		public void onSignupAboutToStart() {
			heard.add("signupAboutToStart");
		}

		@Override
		public void onSignupFailed(VolleyError error) {
			heard.add("signupFailed");
		}

		@Override
		public void onSignupCompletedSuccessfully() {
			heard.add("signupOk");
		}

		@Override
		public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLogoutSyncFailed(T continueable) {
			heard.add("preLogoutSyncFailed");
			continueable.doAbort();
		}

		@Override
		public <T extends HubTask.Continueable & HubTask.Abortable> void onLogoutAboutToStart(T continueable) {
			heard.add("logoutAboutToStart");
			// Continuing is what lets the logout go ahead; without it no logoutOk would arrive.
			continueable.doContinue();
		}

		@Override
		public void onLogoutFailed() {
			heard.add("logoutFailed");
		}

		@Override
		public void onLogoutCompletedSuccessfully() {
			heard.add("logoutOk");
		}
	}
}
