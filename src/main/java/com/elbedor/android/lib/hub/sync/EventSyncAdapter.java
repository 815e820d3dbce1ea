/*
 * Uploads the tracking events stored in the events table to the hub in one request per sync, then
 * deletes the rows it sent. onPerformSync lets the base class set up the executor and cancellation
 * and check for a hub user. It then runs uploadEvents as one Bolts task on the sync executor and
 * blocks until the base class's final task has reported the outcome. Rows are read in _id order
 * and only those up to the last id read are deleted, so events written during the upload stay for
 * the next sync.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import bolts.Task;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventBody;
import com.elbedor.android.lib.hub.requests.HubEventRequest;
import com.elbedor.android.lib.hub.responses.HubEventResponse;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.poi.entities.Place;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/** Uploads the tracking events waiting in EventsContract to the hub ("upload/bin") and deletes those sent. */
public class EventSyncAdapter extends ElbedorSyncAdapter
{
	/**
	 * Parallel syncs are off, so the fields that onPerformSync sets (syncExecutor,
	 * syncCancellationTokenSource, hubUserInfo) serve one sync at a time.
	 */
	public EventSyncAdapter(final Context context, final boolean autoInitialize)
	{
		super(context, autoInitialize, false);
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

	/** Events name no places. */
	@Override
	public Place getPersistedPlace(final Long uniqueId, final Long hubId, final SyncContext syncContext)
	{
		return null;
	}

	@Override
	public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult)
	{
		super.onPerformSync(account, extras, authority, provider, syncResult);
		// Without a hub user the base class has already reported this sync as failed, so no task
		// is started.
		if (hubUserInfo == null)
		{
			return;
		}
		final SyncContext syncContext = new SyncContext(this, null, hubUserInfo, syncCancellationTokenSource);
		final Task<Void> upload = Task.call(() -> {
			uploadEvents();
			return null;
		}, syncExecutor);
		final Task<Void> finalTask = getFinalTask(account, extras, authority, syncResult, Collections.singletonList(upload), syncContext);
		// onPerformSync must not return before the tasks end, because the sync manager takes its
		// return as the end of the sync; an interrupt is swallowed and the wait resumes.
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

	private void uploadEvents() throws Exception
	{
		final Gson gson = new Gson();
		final List<HubEvent> events = new ArrayList<>();
		long lastId = 0;
		// Sorted by _id so that the last row read has the highest id, which the delete below
		// relies on.
		final Cursor c = mContentResolver.query(EventsContract.Events.getContentUri(), new String[] { "_id", "name", "time", "attributes" }, null, null, "_id");
		try
		{
			while (c.moveToNext())
			{
				lastId = c.getLong(0);
				final Map<String, String> attributes = gson.fromJson(c.getString(3), new TypeToken<Map<String, String>>() {}.getType());
				events.add(new HubEvent(c.getString(1), c.getLong(2), attributes));
			}
		}
		finally
		{
			c.close();
		}
		// With nothing stored no request is sent, and the sync still counts as a success.
		if (events.isEmpty())
		{
			return;
		}
		final HubEventBody body = new HubEventBody();
		body.setEv(events);
		final RequestFuture<HubEventResponse> future = RequestFuture.newFuture();
		// Blocks this executor thread until the hub answers; if it throws, the delete below is
		// skipped and the same events are sent again on the next sync.
		ElbedorHub.getInstance(getContext()).queryAndWait(new HubEventRequest(body, future, future), future);
		// Example: rows 5, 6 and 9 were sent, so lastId is 9 and _id <= 9 is deleted; a row 10
		// inserted during the upload stays.
		mContentResolver.delete(EventsContract.Events.getContentUri(), "_id <= ?", new String[] { String.valueOf(lastId) });
	}

	@Override
	protected boolean shouldSendDebugLocalNotification()
	{
		return UserPropertyManager.getInstance().has("DEBUG_SHOW_EVENT_SYNC_NOTIFICATIONS");
	}

	@Override
	protected NotificationManager.NotificationChannelSpec getNotificationChannelSpec()
	{
		return NotificationManager.NotificationChannelSpec.DEBUG_EVENTSYNC;
	}

	@Override
	protected String getTrackingEventName()
	{
		return "Event_sync";
	}
}
