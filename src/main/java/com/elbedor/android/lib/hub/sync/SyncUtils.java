/*
 * Sets up background sync for the hub account once per install and lets callers ask for an
 * immediate sync. CreateSyncAccount reads a flag from the default shared preferences. On the first
 * run it marks the account syncable for the content authority, turns on automatic sync, requests a
 * refresh and then sets the flag, so later calls do nothing. triggerRefresh requests a manual,
 * expedited sync of the same account and authority.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.hub.ElbedorHub;

public class SyncUtils {
	
	private static final String CONTENT_AUTHORITY = HubDescriptor.getAuthority();
	
	private static final String PREF_SETUP_COMPLETE = "setup_complete";
	
	
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static void CreateSyncAccount(Context context) {
		boolean setupComplete = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(
						PREF_SETUP_COMPLETE, false);

		if (!setupComplete) {
			Account account = ElbedorHub.getInstance().getAccount();
			ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
			
			ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY,
					true);

			triggerRefresh();
			
			// The flag is written only after the sync settings and the first request, so if an
			// earlier step throws, setup is tried again on the next call; commit() writes it
			// synchronously.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(PREF_SETUP_COMPLETE, true).commit();
		}
		
	}
	
	
	/**
	 * Manually trigger sync
	 */
    public static void triggerRefresh() {
    	Logger.i("SyncUtils.triggerRefresh");
		Bundle b = new Bundle();
		// These extras mark the request as user-initiated and ask the framework to run it at once
		// instead of waiting to batch it.
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(ElbedorHub.getInstance().getAccount(),
				HubDescriptor.getAuthority(), b);
	}
	
	
	
}
