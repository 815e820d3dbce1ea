package com.elbedor.android.lib.hub.sync;

import android.content.ContentResolver;

import bolts.CancellationTokenSource;

import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.Date;

/** What the tasks of one sync share: the adapter, the sync's time and its cancellation. */
public class SyncContext
{
	private final ElbedorSyncAdapter adapter;
	private final UserPropertyChangeListener userPropertyChangeListener;
	private final CancellationTokenSource cancellationTokenSource;
	/**
	 * Taken once per sync, so every row marked by one sync gets the same time.
	 */
	private final Date now = new Date();

	public SyncContext(final ElbedorSyncAdapter adapter, final UserPropertyChangeListener userPropertyChangeListener, final ElbedorHub.HubUserInfo hubUserInfo, final CancellationTokenSource cancellationTokenSource)
	{
		this.adapter = adapter;
		this.userPropertyChangeListener = userPropertyChangeListener;
		this.cancellationTokenSource = cancellationTokenSource;
	}

	/** When the sync started: the time its stored rows are marked synced at. */
	public Date getNow()
	{
		return now;
	}

	/** Tells this sync's log lines from others'. */
	public String getLogToken()
	{
		// The hash in hex; it tells contexts apart in logs but is not guaranteed unique.
		return Integer.toHexString(hashCode());
	}

	public ContentResolver getContentResolver()
	{
		return adapter.getContentResolver();
	}

	public Place getPersistedPlace(final Long uniqueId, final Long hubId)
	{
		return adapter.getPersistedPlace(uniqueId, hubId, this);
	}

	public UserPropertyChangeListener getUserPropertyChangeListener()
	{
		// Null for event syncs, which store no properties.
		return userPropertyChangeListener;
	}

	public boolean isCancellationRequested()
	{
		// Tasks poll this; onSyncCanceled sets it through the shared source.
		return cancellationTokenSource.isCancellationRequested();
	}
}
