/*
 * Creates one EventSyncAdapter per process, shared by every instance of this service, and hands
 * its binder to the sync manager that binds the service.
 */
package com.elbedor.android.lib.hub.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds EventSyncAdapter to Android's sync manager (EventsContract's authority). */
public class EventSyncService extends Service
{
	private static EventSyncAdapter adapter;

	@Override
	public void onCreate()
	{
		synchronized (EventSyncService.class)
		{
			if (adapter == null)
			{
				adapter = new EventSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return adapter.getSyncAdapterBinder();
	}
}
