package com.elbedor.android.lib.hub.sync;

/** Told when a requested or observed sync starts and how it ends; called on the main thread. */
public interface SyncCallback
{
	void onSyncStarted();

	/**
	 * false also when the sync ended at once for lack of a hub user.
	 */
	void onSyncFinished(boolean success);
}
