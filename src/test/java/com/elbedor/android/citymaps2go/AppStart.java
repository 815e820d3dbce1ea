package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.activities.LaunchActivity;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.AdjustListener;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.db.AvailableMapsProvider;
import com.elbedor.android.lib.db.DownloadedMapsProvider;
import com.elbedor.android.lib.db.LocalDataProvider;
import com.elbedor.android.lib.geofence.GeofenceManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.EventSyncAdapter;
import com.elbedor.android.lib.hub.sync.HubSyncAdapter;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.MapRendererGlue;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.MapHelper;
import com.mapbox.mapboxsdk.offline.OfflineManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does, in what is for the app a new process: the singletons that
 * outlive a test in Robolectric's sandbox are cleared first. The installed app is signed, as on
 * a device, with a debug key of its own.
 */
public final class AppStart {

	private AppStart() {
	}

	/** Launches MainActivity; runs the main looper until setup hands over or gives up. */
	static ActivityController<MainActivity> launch() throws Exception {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		for (int i = 0; i < 200 && !main.get().isFinishing(); i++) {
			idle();
		}
		return main;
	}

	/** The screen that the launcher activity handed over to, started and resumed. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) throws InterruptedException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("started " + next + " instead of " + expected.getName());
		}
		ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
		idle();
		return controller;
	}

	/** Runs what is due on the main looper, and gives the app's background threads a moment. */
	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the device while a job runs: the main looper, and Android's sync manager, which runs
	 * each sync requested of the hub's authorities on a thread of its own; syncsRun counts those run.
	 */
	static void runSyncsUntil(Map<String, Integer> syncsRun, BooleanSupplier done) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			for (Account account : AccountManager.get(app).getAccounts()) {
				for (String authority : new String[] { HubContract.getContentAuthority(), EventsContract.getContentAuthority() }) {
					ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, false);
					if (status != null && status.syncRequests > syncsRun.getOrDefault(account.name + authority, 0)) {
						syncsRun.put(account.name + authority, status.syncRequests);
						Bundle extras = status.syncExtras;
						Thread sync = new Thread(() -> (authority.equals(HubContract.getContentAuthority()) ? new HubSyncAdapter(app, true)
								: new EventSyncAdapter(app, true)).onPerformSync(account, extras, authority, null, new SyncResult()));
						sync.start();
						while (sync.isAlive()) {
							idle();
						}
					}
				}
			}
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Clears the app's singletons, as a new process starts without them. */
	public static void newProcess() throws Exception {
		// the providers live on in the sandbox: their databases are opened anew, as in a new process
		Application app = RuntimeEnvironment.getApplication();
		// but a thread of the test before that reached a provider after the sandbox's reset bound it to
		// that test's application and data: such a provider is made anew for this application
		for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			if (ShadowContentResolver.getProvider(Uri.parse("content://" + info.authority.split(";")[0])).getContext() != app) {
				Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
			}
		}
		for (String authority : new String[] { DownloadedMapsProvider.getAuthority(), AvailableMapsProvider.getAuthority(),
				LocalDataProvider.getAuthority() }) {
			ContentProvider provider = app.getContentResolver().acquireContentProviderClient(authority).getLocalContentProvider();
			for (Field field : provider.getClass().getDeclaredFields()) {
				if (SQLiteOpenHelper.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(provider);
					if (helper != null) {
						helper.close();
					}
				}
			}
		}
		set(LaunchActivity.class, "setupDone", false);
		set(MapProvider.class, "singleton", null);
		set(PoiProvider.class, "singleton", null);
		set(MapManager.class, "instance", null);
		set(MapRendererGlue.class, "instance", null);
		// with its receiver of the renderable maps' changes, which the sandbox's broadcast manager keeps
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		for (Object receiver : ((Map<?, ?>) receivers.get(broadcasts)).keySet().toArray()) {
			if (receiver.getClass().getName().startsWith(MapRendererGlue.class.getName())) {
				broadcasts.unregisterReceiver((BroadcastReceiver) receiver);
			}
		}
		set(PreferenceHelper.class, "instance", null);
		set(com.elbedor.android.lib.notifications.NotificationManager.class, "instance", null);
		set(LocalDataProvider.class, "storedEntries", null);
		set(LocalDataProvider.class, "userPins", null);
		set(UserPropertyManager.class, "instance", null);
		set(UserFeatureHelper.class, "instance", null);
		set(UnlockHelper.class, "instance", null);
		set(ElbedorHub.class, "instance", null);
		set(ElbedorImageLoader.class, "instance", null);
		set(ElbedorIAPHandler.class, "instance", null);
		set(ElbedorIAPHandler.class, "hasInstance", false);
		set(ElbedorIAPHandler.class, "listener", null);
		set(GeofenceManager.class, "instance", null);
		set(AdjustListener.class, "instance", null);
		Field engines = LocationEngine.class.getDeclaredField("instances");
		engines.setAccessible(true);
		((Map<?, ?>) engines.get(null)).clear();
		ElbedorIAPHandler.PRODUCT_FOR_ID.clear();
		ElbedorIAPHandler.ID_FOR_PRODUCT.clear();
		ElbedorIAPHandler.ALL_KNOWN_PRODUCT_IDS.clear();
		DeviceHelper.setInstance(null);
		set(OfflineManager.class, "instance", null);
		MapHelper.clearCache(0);
	}

	/** The first view of that type in the tree. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void set(Class<?> clazz, String field, Object value) throws Exception {
		Field f = clazz.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}
}
