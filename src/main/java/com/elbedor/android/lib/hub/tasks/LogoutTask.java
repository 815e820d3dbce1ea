/*
 * Syncs up and then asks the listener to confirm. After that it deletes every row of each hub
 * table and removes the account. A RuntimeException during the wipe is logged and yields FAILED
 * instead of crashing the task.
 */
package com.elbedor.android.lib.hub.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncCallback;

/**
 * Logs out: the device's changes go up first; once the listener confirms, the hub's local store is
 * emptied and the account with its tokens removed from the device.
 */
public class LogoutTask extends HubTask
{
	public interface LogoutListener
	{
		<T extends Continueable & Abortable & Retryable> void onPreLogoutSyncFailed(T continueable);

		/** Asks for confirmation: doContinue logs out, doAbort keeps the user logged in. */
		<T extends Continueable & Abortable> void onLogoutAboutToStart(T continueable);

		void onLogoutFailed();

		void onLogoutCompletedSuccessfully();
	}

	private final LogoutListener listener;

	public LogoutTask(final Context context, final LogoutListener listener, final SyncCallback syncCallback)
	{
		super(context, syncCallback);
		this.listener = listener;
	}

	@Override
	Outcome run() throws InterruptedException
	{
		// The || order asks for confirmation only after the up sync succeeded or the user chose to
		// continue. Either refusal yields ABORTED.
		if (!syncUp(() -> listener.onPreLogoutSyncFailed(answer)) || !confirm(() -> listener.onLogoutAboutToStart(answer)))
		{
			return Outcome.ABORTED;
		}
		try
		{
			final ContentResolver cr = context.getContentResolver();
			// Link and user tables come before the tables they join: list places before lists,
			// user places and their attributes before places, user messages before messages, and
			// user tags before tags.
			for (final Uri table : new Uri[] { HubContract.ListPlaces.getContentUri(), HubContract.Lists.getContentUri(),
					HubContract.UserPlaceAttributes.getContentUri(), HubContract.UserPlaces.getContentUri(), HubContract.Places.getContentUri(),
					HubContract.UserMessages.getContentUri(), HubContract.Messages.getContentUri(), HubContract.UserTags.getContentUri(),
					HubContract.Tags.getContentUri(), HubContract.UserProperties.getContentUri(), HubContract.Users.getContentUri() })
			{
				// A null selection deletes all rows of the table.
				cr.delete(table, null, null);
			}
			// The account is removed only after every table was emptied. If any delete throws, the
			// account stays and the outcome is FAILED.
			hub.removeAccount();
			return Outcome.SUCCESS;
		}
		catch (RuntimeException e)
		{
			Logger.e("LogoutTask.run", "could not log out", e);
			return Outcome.FAILED;
		}
	}

	@Override
	protected void onPostExecute(final Outcome outcome)
	{
		// ABORTED, whether from a refusal or an interruption, calls neither listener method.
		if (outcome == Outcome.SUCCESS)
		{
			listener.onLogoutCompletedSuccessfully();
		}
		else if (outcome == Outcome.FAILED)
		{
			listener.onLogoutFailed();
		}
	}
}
