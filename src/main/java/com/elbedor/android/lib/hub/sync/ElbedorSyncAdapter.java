package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import bolts.CancellationTokenSource;
import bolts.Task;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the hub's sync adapters: a sync runs its Bolts tasks on an executor of its own and can
 * be cancelled; ElbedorHub's sync observers hear when it starts and ends, tracking gets an event
 * of its outcome, and testers who have the user property for it get a local notification of it.
 */
public abstract class ElbedorSyncAdapter extends AbstractThreadedSyncAdapter
{
	protected final ContentResolver mContentResolver;
	protected ExecutorService syncExecutor;
	protected CancellationTokenSource syncCancellationTokenSource;
	/** The user the current sync runs for; null when there is none and the sync has ended. */
	protected ElbedorHub.HubUserInfo hubUserInfo;

	public ElbedorSyncAdapter(final Context context, final boolean autoInitialize, final boolean allowParallelSyncs)
	{
		super(context, autoInitialize, allowParallelSyncs);
		mContentResolver = context.getContentResolver();
	}

	public abstract ContentResolver getContentResolver();

	public abstract ExecutorService getSyncExecutor();

	/** The stored place of these ids, brought from the hub and stored when the device lacks it; null if there is none. */
	public abstract Place getPersistedPlace(Long uniqueId, Long hubId, SyncContext syncContext);

	/**
	 * Sets up the sync's executor and cancellation and reports its start; a sync without a hub
	 * user (no token to be had) ends here as failed, and the subclass starts no tasks.
	 */
	@Override
	public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult)
	{
		// A fresh pool for every sync, because finish() shuts it down. A sync runs at most four
		// tasks at a time.
		syncExecutor = Executors.newFixedThreadPool(4, new NamedThreadFactory("sync-%1$d"));
		// A fresh source for every sync. onSyncCanceled cancels only the current sync's tasks.
		syncCancellationTokenSource = new CancellationTokenSource();
		final ElbedorHub hub = ElbedorHub.getInstance(getContext());
		// Reported before the user check, so observers see a start even when the sync ends at
		// once.
		hub.onSyncStarted(authority);
		hubUserInfo = hub.getHubUserInfo();
		// A user id of 0 counts as no hub user.
		if (hubUserInfo == null || hubUserInfo.userId == 0)
		{
			// Null is the signal for subclasses to return without starting any tasks.
			hubUserInfo = null;
			// Counted as an auth error in the SyncResult that the sync manager reads.
			syncResult.stats.numAuthExceptions++;
			finish(authority, extras, false, "no hub user");
		}
	}

	@Override
	public void onSyncCanceled()
	{
		// Null when cancel arrives before any sync has started.
		if (syncCancellationTokenSource != null)
		{
			syncCancellationTokenSource.cancel();
		}
	}

	/** A task that ends once all the sync's tasks have ended, and reports the sync's outcome. */
	protected Task<Void> getFinalTask(final Account account, final Bundle extras, final String authority, final SyncResult syncResult, final List<Task<Void>> tasks, final SyncContext syncContext)
	{
		return Task.whenAll(tasks).continueWith(task -> {
			// A cancelled sync counts as failed, but only a faulted one adds to numIoExceptions.
			final boolean success = !task.isFaulted() && !task.isCancelled();
			if (task.isFaulted())
			{
				syncResult.stats.numIoExceptions++;
				Logger.w("ElbedorSyncAdapter.getFinalTask(" + syncContext.getLogToken() + ")", "sync of " + authority + " failed", task.getError());
			}
			finish(authority, extras, success, null);
			return null;
		});
	}

	private void finish(final String authority, final Bundle extras, final boolean success, final String error)
	{
		// Running tasks may finish; no new ones are accepted.
		syncExecutor.shutdown();
		final Map<String, Object> parameters = new HashMap<>();
		for (final String key : extras.keySet())
		{
			// Each extra is tracked under a prefix; for example, "caller" becomes
			// "syncExtra_caller".
			parameters.put("syncExtra_" + key, extras.get(key));
		}
		parameters.put("success", success);
		if (error != null)
		{
			parameters.put("error", error);
		}
		// The defaults fill only the keys the extras lacked.
		TrackingManager.getInstance().tagEvent(getTrackingEventName(), addDefaultTrackingParameters(parameters));
		if (shouldSendDebugLocalNotification())
		{
			final Context context = getContext();
			// The id is the channel's ordinal, the same for every sync of this adapter.
			NotificationManager.getInstance(context).notify(getNotificationChannelSpec().ordinal(),
					NotificationManager.build(context, getNotificationChannelSpec()).setSmallIcon(R.drawable.ic_stat_notify)
							.setContentTitle(getTrackingEventName() + (success ? " finished" : " failed"))
							.setContentText(getDebugNotificationMessage(extras)).build());
		}
		// Observers are told last, after tracking and the notification.
		ElbedorHub.getInstance(getContext()).onSyncFinished(authority, success);
	}

	protected String getDebugNotificationMessage(final Bundle extras)
	{
		// Gives "caller=null" when the extra is absent.
		return "caller=" + extras.getString("caller");
	}

	/** Adds the parameters that every sync's tracking event has, unless already there. */
	protected Map<String, Object> addDefaultTrackingParameters(final Map<String, Object> parameters)
	{
		// A sync without these extras is tracked as upload=false and caller "system".
		addToMapIfNotPresent(parameters, "syncExtra_" + ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		addToMapIfNotPresent(parameters, "syncExtra_caller", "system");
		return parameters;
	}

	protected static void addToMapIfNotPresent(final Map<String, Object> map, final String key, final Object value)
	{
		if (!map.containsKey(key))
		{
			map.put(key, value);
		}
	}

	protected abstract boolean shouldSendDebugLocalNotification();

	protected abstract NotificationManager.NotificationChannelSpec getNotificationChannelSpec();

	protected abstract String getTrackingEventName();
}
