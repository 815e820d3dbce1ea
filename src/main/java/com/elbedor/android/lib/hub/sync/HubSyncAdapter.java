/*
 * Runs one hub synchronization as a graph of Bolts tasks. Independent steps start at once on
 * syncExecutor, while dependent steps are chained with onSuccessTask or whenAllResult so they run
 * only after their prerequisites succeed. onPerformSync builds that graph from the sync extras,
 * broadcasts a start notice, and blocks until the task from getFinalTask completes.
 * getPersistedPlace loads places on a separate pool and shares in-flight loads through a map keyed
 * by uniqueId or hubId. Removing the temporary unlock property can store a popup property and send
 * a broadcast.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncListPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncListsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncPrivatePlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncTagsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserMessagesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserProfileCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserPropertiesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserTagsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncListPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncListsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncPrivatePlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncTimezoneCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserMessagesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserProfileCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserPropertiesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserTagsCallable;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.PlaceLoadedFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HubSyncAdapter extends ElbedorSyncAdapter implements UserPropertyChangeListener
{
	/**
	 * Sync extra key. When it is true, onPerformSync keeps only the profile upload and, unless the
	 * run is upload-only, the profile download.
	 */
	public static final String EXTRA_ONLY_PROFILE = "only_profile";
	/**
	 * Pool for the place loads started by getPersistedPlace. A ThreadPoolExecutor adds threads
	 * beyond its single core thread only when the 1000-slot queue is full, so loads mostly run one
	 * at a time. Once 15 threads are busy and the queue is full, CallerRunsPolicy runs the load on
	 * the submitting thread instead of rejecting it.
	 */
	private final ExecutorService getPoiExecutor = new ThreadPoolExecutor(1, 15, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000), new NamedThreadFactory("poi-worker-%1$d"), new ThreadPoolExecutor.CallerRunsPolicy());
	/**
	 * In-flight place loads, guarded by synchronizing on the map itself. An entry lives only while
	 * the request that created it is being awaited.
	 */
	private final Map<UniqueIdHubIdKey, PlaceLoadedFuture> runningPlaceRequests = new HashMap<UniqueIdHubIdKey, PlaceLoadedFuture>(15);


	/**
	 * This constructor always disables parallel syncs.
	 */
	public HubSyncAdapter(final Context context, final boolean autoInitialize)
	{
		super(context, autoInitialize, false);
	}

	public HubSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
	{
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public ContentResolver getContentResolver()
	{
		return mContentResolver;
	}

	@Override
	public ExecutorService getSyncExecutor()
	{
		return syncExecutor;
	}

	@Override
	public void onUserPropertyAdded(final HubUserProperty newProperty)
	{
		Logger.v("HubSyncAdapter.onUserPropertyAdded", "newProperty=" + newProperty);
	}

	@Override
	public void onUserPropertyUpdated(final HubUserProperty newProperty)
	{
		Logger.v("HubSyncAdapter.onUserPropertyUpdated", "newProperty=" + newProperty);
	}

	@Override
	public void onUserPropertyRemoved(final HubUserProperty oldProperty)
	{
		Logger.v("HubSyncAdapter.onUserPropertyRemoved", "oldProperty=" + oldProperty);
		// A null property is only logged.
		if (oldProperty == null)
		{
			return;
		}
		// If the temporary full unlock property is removed while PRO is still locked, its string
		// value is copied into SHOW_WEBVIEW_POPUP. A broadcast, limited to this app's package by
		// setPackage, then announces the popup. A null value or an unlocked PRO produces nothing.
		final Context context = getContext();
		final String propertyKey = oldProperty.getKey();
		switch (propertyKey)
		{
			case "TUI_TEMP_FULL_UNLOCK":
			{
				final String activateDate = oldProperty.getStringValue();
				if (activateDate != null)
				{
					if (!ElbedorProduct.PRO.isUnlocked())
					{
						UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty("SHOW_WEBVIEW_POPUP", activateDate));
						context.sendBroadcast(new Intent("com.elbedor.android.citymaps2go.FEATURE_POPUP_AVAILABLE").setPackage(context.getPackageName()));
					}
				}
				break;
			}
		}
	}

	@Override
	public Place getPersistedPlace(final Long uniqueId, final Long hubId, final SyncContext syncContext)
	{
		if (uniqueId != null || hubId != null) // without any id there is nothing to load, so return null immediately
		{
			// The lock is held through the load and the wait below, so calls for any ids run one
			// after another rather than side by side.
			synchronized (runningPlaceRequests)
			{
				// Lookup goes through UniqueIdHubIdKey equality, so a pending request matches when
				// either id agrees. For example, a key (5, null) finds an entry stored under (5,
				// 9).
				final UniqueIdHubIdKey seqExecutorKey = new UniqueIdHubIdKey(uniqueId, hubId);
				Place persistedPlace = null;
				PlaceLoadedFuture futurePlace = runningPlaceRequests.get(seqExecutorKey);
				boolean isOwnRequest = false;
				if (futurePlace == null)
				{
					isOwnRequest = true;
					futurePlace = new PlaceLoadedFuture();
					// Starts the asynchronous load on getPoiExecutor. The listener persists a
					// place fetched from the hub only when it has no local id yet, passing the
					// sync context's current time, so places already stored are not written again.
					PlaceFactory.loadByUniqueIdAsync(uniqueId, hubId, null, mContentResolver, futurePlace, new PlaceFactory.PersistPlaceListener()
					{
						@Override
						public void persistPlace(final Place placeFromHub, final ContentResolver contentResolver)
						{
							if (placeFromHub.getId() == null)
							{
								placeFromHub.persist(contentResolver, syncContext.getNow(), true);
							}
						}
					}, getPoiExecutor);
					runningPlaceRequests.put(seqExecutorKey, futurePlace);
				}
				try
				{
					// keep waiting for the result if the wait gets interrupted
					while (true)
					{
						try
						{
							persistedPlace = futurePlace.get();
							break;
						}
						catch (InterruptedException ignored)
						{
						}
					}
				}
				catch (ExecutionException e)
				{
					Logger.w("HubSyncAdapter.getPersistedPlace(" + syncContext.getLogToken() + ")", "Could not load place with uniqueId=" + uniqueId, e);
				}
				// Only the creator removes the entry, so a caller that reused another request's
				// future leaves it for the owner.
				if (isOwnRequest)
				{
					runningPlaceRequests.remove(seqExecutorKey);
				}
				return persistedPlace;
			}
		}
		return null;
	}

	@Override
	public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult)
	{
		// The superclass runs first. The hub user info is then checked: a missing info object, an
		// empty access token or a user id of 0 ends the sync before any task is created.
		super.onPerformSync(account, extras, authority, provider, syncResult);
		final ElbedorHub.HubUserInfo hubUserInfo = (ElbedorHub.getInstance(getContext())).getHubUserInfo();
		final SyncContext syncContext = new SyncContext(this, this, hubUserInfo, syncCancellationTokenSource);
		if (hubUserInfo == null || StringHelper.isEmpty(hubUserInfo.accessToken) || hubUserInfo.userId == 0)
		{
			Logger.e("HubSyncAdapter.onPerformSync(" + syncContext.getLogToken() + ")", "not starting sync because of invalid HubUserInfo: " + hubUserInfo);
			return;
		}
		// SYNC_EXTRAS_UPLOAD skips every download step, and EXTRA_ONLY_PROFILE keeps only the
		// profile steps. Example: with both true, only the profile upload task is created.
		final boolean uploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		final boolean profileOnly = extras.getBoolean(EXTRA_ONLY_PROFILE, false);

		Logger.i("HubSyncAdapter.onPerformSync(" + syncContext.getLogToken() + ")", "starting sync: account: " + account.name + " authority: " + authority + " extras: " + extras.toString() + " uploadOnly: " + uploadOnly + " userId: " + hubUserInfo.userId);

		final List<Task<Void>> tasks = new ArrayList<>();

		// The profile upload runs in every mode. It is the prerequisite of the profile download
		// and, through that, of the message download.
		final Task<Void> upProfileTask = Task.call(new UpSyncUserProfileCallable(syncContext), syncExecutor);
		tasks.add(upProfileTask);

		final Task<Void> upPrivatePlacesTask;
		final Task<Void> upListsTask;
		final Task<Void> upListPlacesTask;
		final Task<Void> upTagsTask;
		final Task<Void> upTimezoneTask;
		final Task<Void> upUserMessagesTask;
		final Task<Void> upUserPlacesTask;
		final Task<Void> upUserPropertiesTask;

		// Unchained tasks start immediately. With onSuccessTask or whenAllResult, a failed or
		// cancelled prerequisite makes the dependent task fail or cancel without running its
		// callable.
		if (!profileOnly)
		{
			upPrivatePlacesTask = Task.call(new UpSyncPrivatePlacesCallable(syncContext), syncExecutor);
			upListsTask = Task.call(new UpSyncListsCallable(syncContext), syncExecutor);
			upTagsTask = Task.call(new UpSyncUserTagsCallable(syncContext), syncExecutor);
			upTimezoneTask = Task.call(new UpSyncTimezoneCallable(syncContext), syncExecutor);
			upUserMessagesTask = Task.call(new UpSyncUserMessagesCallable(syncContext), syncExecutor);

			// up user places depends on up private places
			upUserPlacesTask = upPrivatePlacesTask.onSuccessTask(new Continuation<Void, Task<Void>>()
			{
				@Override
				public Task<Void> then(final Task<Void> task) throws Exception
				{
					return Task.call(new UpSyncUserPlacesCallable(syncContext), syncExecutor);
				}
			});

			// up list places depends on up lists, up user places and up private places
			final List<Task<Void>> upListPlaceTaskDependencies = Arrays.asList(upListsTask, upUserPlacesTask, upPrivatePlacesTask);
			upListPlacesTask = Task.whenAllResult(upListPlaceTaskDependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>()
			{
				@Override
				public Task<Void> then(final Task<List<Void>> task) throws Exception
				{
					return Task.call(new UpSyncListPlacesCallable(syncContext), syncExecutor);
				}
			});

			upUserPropertiesTask = Task.call(new UpSyncUserPropertiesCallable(syncContext), syncExecutor);
			tasks.addAll(Arrays.asList(
					upPrivatePlacesTask,
					upListsTask,
					upTagsTask,
					upTimezoneTask,
					upUserMessagesTask,
					upUserPlacesTask,
					upListPlacesTask,
					upUserPropertiesTask)
			);
		}
		else
		{
			// These stay null in profile-only mode. The download block below reads them only when
			// profileOnly is false, so no continuation is ever attached to null.
			upPrivatePlacesTask = upListPlacesTask = upUserPropertiesTask = upListsTask = upTagsTask = upUserPlacesTask = null;
		}

		if (!uploadOnly)
		{
			final Task<Void> downProfileTask = upProfileTask.onSuccessTask(new Continuation<Void, Task<Void>>()
			{
				@Override
				public Task<Void> then(final Task<Void> task) throws Exception
				{
					return Task.call(new DownSyncUserProfileCallable(syncContext), syncExecutor);
				}
			});
			tasks.add(downProfileTask);

			if (!profileOnly)
			{

				// The private places download waits for the private places upload to succeed.
				final Task<Void> downPrivatePlacesTask = upPrivatePlacesTask.onSuccessTask(new Continuation<Void, Task<Void>>()
				{
					@Override
					public Task<Void> then(final Task<Void> task) throws Exception
					{
						return Task.call(new DownSyncPrivatePlacesCallable(syncContext), syncExecutor);
					}
				});

				// down lists depends on up lists
				final Task<Void> downListsTask = upListsTask.onSuccessTask(new Continuation<Void, Task<Void>>()
				{
					@Override
					public Task<Void> then(final Task<Void> task) throws Exception
					{
						return Task.call(new DownSyncListsCallable(syncContext), syncExecutor);
					}
				});

				// down tags has no dependencies
				final Task<Void> downTagsTask = Task.call(new DownSyncTagsCallable(syncContext), syncExecutor);

				// down user tags depends on both up user tags and down tags
				final List<Task<Void>> downUserTagTaskDependencies = Arrays.asList(upTagsTask, downTagsTask);
				final Task<Void> downUserTagsTask = Task.whenAllResult(downUserTagTaskDependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>()
				{
					@Override
					public Task<Void> then(final Task<List<Void>> task) throws Exception
					{
						return Task.call(new DownSyncUserTagsCallable(syncContext), syncExecutor);
					}
				});

				// down user places depends on up user places and down private places
				final List<Task<Void>> downUserPlacesTaskDependencies = Arrays.asList(upUserPlacesTask, downPrivatePlacesTask);
				final Task<Void> downUserPlacesTask = Task.whenAllResult(downUserPlacesTaskDependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>()
				{
					@Override
					public Task<Void> then(final Task<List<Void>> task) throws Exception
					{
						return Task.call(new DownSyncUserPlacesCallable(syncContext), syncExecutor);
					}
				});

				// down list places depends on up list places, down private places and down lists
				final List<Task<Void>> downListPlaceTaskDependencies = Arrays.asList(upListPlacesTask, downPrivatePlacesTask, downListsTask);
				final Task<Void> downListPlacesTask = Task.whenAllResult(downListPlaceTaskDependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>()
				{
					@Override
					public Task<Void> then(final Task<List<Void>> task) throws Exception
					{
						return Task.call(new DownSyncListPlacesCallable(syncContext), syncExecutor);
					}
				});

				// The user properties download waits for the user properties upload, and the
				// messages download waits for the profile download.
				final Task<Void> downUserPropertiesTask = upUserPropertiesTask.onSuccessTask(new Continuation<Void, Task<Void>>()
				{
					@Override
					public Task<Void> then(final Task<Void> task) throws Exception
					{
						return Task.call(new DownSyncUserPropertiesCallable(syncContext), syncExecutor);
					}
				});

				final Task<Void> downUserMessagesTask = downProfileTask.onSuccessTask(new Continuation<Void, Task<Void>>()
				{
					@Override
					public Task<Void> then(final Task<Void> task) throws Exception
					{
						return Task.call(new DownSyncUserMessagesCallable(syncContext), syncExecutor);
					}
				});

				tasks.addAll(Arrays.asList(downPrivatePlacesTask, downListsTask, downTagsTask, downUserMessagesTask, downUserTagsTask, downUserPlacesTask, downListPlacesTask, downUserPropertiesTask));
			}
		}

		// The start broadcast carries the account and authority, and it is skipped when the
		// adapter has no context.
		final Context context = getContext();
		if (context != null)
		{
			context.sendBroadcast(new Intent("com.elbedor.android.sync_started").putExtra("account", account).putExtra("authority", authority));
		}

		// getFinalTask receives the whole task list and the sync result. The loop below keeps
		// waiting after an interrupt, so onPerformSync returns only once that task is completed.
		final Task<Void> finalTask = getFinalTask(account, extras, authority, syncResult, tasks, syncContext);

		// block until all sync tasks have completed, ignoring interruptions
		while (!finalTask.isCompleted())
		{
			try
			{
				finalTask.waitForCompletion();
			}
			catch (InterruptedException ignored)
			{
			}
		}
	}

	@Override
	protected String getDebugNotificationMessage(final Bundle extras)
	{
		// Builds the debug notification text from the extras. A missing caller or reason shows as
		// "null" through string concatenation.
		final String caller = extras.getString("caller");
		final boolean uploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		final boolean profileOnly = extras.getBoolean(HubSyncAdapter.EXTRA_ONLY_PROFILE, false);
		final String reason = extras.getString("reason");
		return "caller=" + caller + ", uploadOnly=" + uploadOnly + ", profileOnly=" + profileOnly + ", reason=" + reason;
	}

	@Override
	protected Map<String, Object> addDefaultTrackingParameters(final Map<String, Object> parameters)
	{
		// Puts syncExtra_only_profile=false into the passed map only when no value is present,
		// then returns the map produced by the superclass.
		final Map<String, Object> defaultParameters = super.addDefaultTrackingParameters(parameters);
		addToMapIfNotPresent(parameters, "syncExtra_only_profile", false);
		return defaultParameters;
	}

	@Override
	protected boolean shouldSendDebugLocalNotification()
	{
		final UserPropertyManager upm = UserPropertyManager.getInstance();
		// Debug notifications appear only while the user property
		// DEBUG_SHOW_HUB_SYNC_NOTIFICATIONS exists; a null manager means none are shown.
		return upm != null && upm.has("DEBUG_SHOW_HUB_SYNC_NOTIFICATIONS");
	}

	@Override
	protected NotificationManager.NotificationChannelSpec getNotificationChannelSpec()
	{
		return NotificationManager.NotificationChannelSpec.DEBUG_HUBSYNC;
	}

	@Override
	protected String getTrackingEventName()
	{
		return "Hub_sync";
	}

	/**
	 * Map key that matches a place request by either id. Building it with both ids null throws
	 * IllegalArgumentException, which getPersistedPlace avoids by checking the ids first.
	 */
	private static final class UniqueIdHubIdKey
	{
		private final Long uniqueId;
		private final Long hubId;

		private UniqueIdHubIdKey(final Long uniqueId, final Long hubId)
		{
			if (uniqueId != null || hubId != null)
			{
				this.uniqueId = uniqueId;
				this.hubId = hubId;
			}
			else
			{
				throw new IllegalArgumentException("uniqueId and hubId cannot be null at the same time!");
			}
		}

		@Override
		public boolean equals(final Object object)
		{
			if (this == object)
			{
				return true;
			}
			if (!(object instanceof UniqueIdHubIdKey))
			{
				return false;
			}
			// Examples: (5, 9) equals (5, 3) through uniqueId, and (null, 9) equals (7, 9) through
			// hubId. (null, 9) against (null, 4) is false.
			final UniqueIdHubIdKey castedObject = (UniqueIdHubIdKey) object;
			// if current instance and other instance have a uniqueId or a hubId and they are equal, the two instances are considered equal
			return uniqueId != null && uniqueId.equals(castedObject.uniqueId) || hubId != null && hubId.equals(castedObject.hubId);
		}

		@Override
		public int hashCode()
		{
			// use a constant hash code so that all instances result in the same hash code - otherwise we wouldn't have a chance to find instances with the same uniqueId that have a different hub id (because they would be mapped to different buckets in the map)
			return 0;
		}

		@Override
		public String toString()
		{
			return "UniqueIdHubIdKey{" +
			       "uniqueId=" + uniqueId +
			       ", hubId=" + hubId +
			       '}';
		}
	}
}
