package com.elbedor.android.lib.hub.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds HubSyncAdapter to Android's sync manager (the hub's local store, HubContract's authority). */
public class HubSyncService extends Service
{
	/**
	 * One adapter per process, shared by every bind. It is created under the class lock so
	 * concurrent onCreate calls still make only one.
	 */
	private static HubSyncAdapter adapter;

	@Override
	public void onCreate()
	{
		synchronized (HubSyncService.class)
		{
			if (adapter == null)
			{
				adapter = new HubSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return adapter.getSyncAdapterBinder();
	}
}
