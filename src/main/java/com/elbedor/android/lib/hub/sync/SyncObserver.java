package com.elbedor.android.lib.hub.sync;

import android.content.Context;

import com.elbedor.android.lib.hub.ElbedorHub;

/** A callback registered with ElbedorHub for the syncs of one authority, until unregistered. */
public class SyncObserver
{
	private final String authority;
	private final SyncCallback callback;
	private final boolean singleUse;

	/**
	 * authority selects whose syncs are heard; the callback hears their start and finish.
	 */
	public SyncObserver(final String authority, final SyncCallback callback, final boolean singleUse)
	{
		this.authority = authority;
		this.callback = callback;
		this.singleUse = singleUse;
	}

	public String getAuthority()
	{
		return authority;
	}

	public SyncCallback getCallback()
	{
		return callback;
	}

	/** Single-use observers are dropped after the first sync that they see finish. */
	public boolean isSingleUse()
	{
		return singleUse;
	}

	/**
	 * Afterwards the callback hears no further syncs.
	 */
	public void unregister(final Context context)
	{
		ElbedorHub.getInstance(context).unregisterSyncObserver(this);
	}
}
