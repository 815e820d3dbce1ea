/*
 * Turns the framework's sync status notices for one account and authority into an ordered pending,
 * started, finished sequence of callbacks posted to the main thread. registerObserver creates the
 * observer and registers it for pending and active changes. onStatusChanged queries
 * ContentResolver for the actual state and advances a SyncState field, which moves backwards only
 * when a reusable observer starts a new cycle. A single-use observer unregisters itself when it
 * sees the sync end. LegacySyncFuture is a callback that also records that a pending notice
 * arrived.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;

import com.elbedor.android.lib.Logger;

public class LegacySyncObserver implements SyncStatusObserver
{
	private final Handler mHandler;
	private Account mAccount;
	private final String mAuthority;
	private SyncState mSyncState;
	private final LegacySyncCallback mCallback;
	private final boolean mSingleUse;
	private Object mProviderHandle;


	public static LegacySyncObserver registerObserver(final Account account, final String authority, final LegacySyncCallback callback, final boolean singleUse)
	{
		final LegacySyncObserver observer = new LegacySyncObserver(account, authority, callback, singleUse);
		final Object providerHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, observer);
		// The handle is stored after registration so that unregisterObserver can remove the
		// listener; while it is null, unregistering does nothing.
		observer.setProviderHandle(providerHandle);

		return observer;
	}

	public void unregisterObserver()
	{
		if (mProviderHandle != null)
		{
			ContentResolver.removeStatusChangeListener(mProviderHandle);
		}
	}

	private LegacySyncObserver(final Account account, final String authority, final LegacySyncCallback callback, final boolean singleUse)
	{
		mAccount = account;
		mAuthority = authority;
		mCallback = callback;
		mSingleUse = singleUse;
		mSyncState = SyncState.NONE;
		// Callbacks are posted to the main looper, so they run on the main thread in posting
		// order, whichever thread reports the status change.
		mHandler = new Handler(Looper.getMainLooper());
	}

	private void setProviderHandle(final Object providerHandle)
	{
		mProviderHandle = providerHandle;
	}

	private void runCallback(final Runnable runnable)
	{
		mHandler.post(runnable);
	}

	private void onSyncPending()
	{
		if (mCallback != null)
		{
			runCallback(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.onSyncPending();
				}
			});
		}
	}

	private void onSyncStarted()
	{
		if (mCallback != null)
		{
			runCallback(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.onSyncStarted();
				}
			});
		}
	}


	private void onSyncFinished()
	{
		if (mCallback != null)
		{
			runCallback(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.onSyncFinished(true);
				}
			});
		}
	}

	@Override
	public void onStatusChanged(final int which)
	{
		final String logOnlyAndIgnore = "ignoring.";
		switch (which)
		{
			case ContentResolver.SYNC_OBSERVER_TYPE_PENDING:
				// A pending sync advances NONE to PENDING. A reusable observer that has already
				// finished also returns to PENDING, which starts a new cycle.
				if (ContentResolver.isSyncPending(mAccount, mAuthority))
				{
					Logger.v("LegacySyncObserver.onStatusChanged()", Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status pending, sync pending, currentStatus " + mSyncState + ", " + ((mSyncState.ordinal() < SyncState.PENDING.ordinal()) ? "will set to " + SyncState.PENDING : logOnlyAndIgnore));
					if ((!mSingleUse && mSyncState == SyncState.FINISHED) || mSyncState.ordinal() < SyncState.PENDING.ordinal())
					{
						onSyncPending();
						mSyncState = SyncState.PENDING;
					}
				}
				else
				{
					Logger.v("LegacySyncObserver.onStatusChanged()", Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status pending, no sync pending, currentStatus " + mSyncState + ", " + ((mSyncState == SyncState.PENDING) ? "will set to " + SyncState.PENDING_ACTIVE : logOnlyAndIgnore));

					// A pending flag cleared while in PENDING is recorded as PENDING_ACTIVE, with
					// no callback.
					if (mSyncState == SyncState.PENDING)
					{
						mSyncState = SyncState.PENDING_ACTIVE;
					}
				}
				break;
			case ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE:
				if (ContentResolver.isSyncActive(mAccount, mAuthority))
				{
					Logger.v("LegacySyncObserver.onStatusChanged()", Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status active, sync active, currentStatus " + mSyncState + ", " + ((mSyncState.ordinal() < SyncState.ACTIVE.ordinal()) ? "will set to " + SyncState.ACTIVE : logOnlyAndIgnore));

					// States compare by ordinal. An active sync seen from NONE first fires
					// onSyncPending, then onSyncStarted. From FINISHED nothing fires, so a reused
					// observer begins a new cycle only through a pending notice.
					if (mSyncState.ordinal() < SyncState.ACTIVE.ordinal())
					{
						if (mSyncState.ordinal() < SyncState.PENDING.ordinal())
						{
							onSyncPending();
						}
						onSyncStarted();
						mSyncState = SyncState.ACTIVE;
					}
				}
				else
				{
					Logger.v("LegacySyncObserver.onStatusChanged()", Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status active, no sync active, currentStatus " + mSyncState + ", " + ((mSyncState.ordinal() < SyncState.FINISHED.ordinal()) ? "will set to " + SyncState.FINISHED : logOnlyAndIgnore));

					// Ending before FINISHED fills in any missed callbacks. Example: from NONE,
					// pending, started and finished(true) all fire in that order. A single-use
					// observer unregisters before these callbacks are posted.
					if (mSyncState.ordinal() < SyncState.FINISHED.ordinal())
					{
						if (mSingleUse)
						{
							unregisterObserver();
						}
						if (mSyncState.ordinal() < SyncState.PENDING.ordinal())
						{
							onSyncPending();
						}
						if (mSyncState.ordinal() < SyncState.ACTIVE.ordinal())
						{
							onSyncStarted();
						}
						onSyncFinished();
						mSyncState = SyncState.FINISHED;
					}
				}
				break;

			default:
				break;
		}
	}

	public interface LegacySyncCallback extends SyncCallback
	{
		void onSyncPending();
	}

	/**
	 * Declaration order matters, because onStatusChanged compares ordinals to decide which
	 * transitions and callbacks apply.
	 */
	private enum SyncState
	{
		NONE,
		PENDING,
		PENDING_ACTIVE,
		ACTIVE,
		FINISHED
	}

	public static class LegacySyncFuture extends SyncFuture implements LegacySyncCallback
	{
		/**
		 * The accessors are synchronized so a value set by the callback on the main thread is seen
		 * by readers on other threads.
		 */
		private boolean syncPending = false;

		public synchronized boolean isSyncPending()
		{
			return syncPending;
		}

		@Override
		public synchronized void onSyncPending()
		{
			syncPending = true;
		}
	}

}
