package com.elbedor.android.lib.hub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ExecutorDelivery;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.requests.TokenRequest;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.elbedor.android.lib.hub.sync.SyncCallback;
import com.elbedor.android.lib.hub.sync.SyncObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The app's link to the hub: its account on the device (Android's AccountManager) with the hub's
 * user id and tokens, the queues that hub requests go through, and the syncs of the hub's local
 * store and of the usage events. Without tokens the hub hands out an anonymous user's on the first
 * request; logging in or signing up replaces them.
 */
public class ElbedorHub
{
	/**
	 * The auth token type under which the access token is kept in the account.
	 */
	private static final String TOKEN_TYPE_ACCESS = "access";
	private static final String USER_DATA_USER_ID = "userId";
	/**
	 * Bounds every wait for an answer, in queryAndWait and in getAccessToken.
	 */
	private static final long TIMEOUT_SECONDS = 30;

	private static ElbedorHub instance;

	private final Context context;
	private final AccountManager accountManager;
	private final String accountType;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<SyncObserver> syncObservers = new CopyOnWriteArrayList<>();
	private final Object tokenLock = new Object();
	/** Answers on its own network threads: for callers that wait for the answer off the main thread. */
	private final RequestQueue backgroundQueue;
	/** The token requests that other requests wait for while they build their headers. */
	private final RequestQueue tokenQueue;
	/**
	 * Counts running syncs of the hub store's authority only; guarded by this.
	 */
	private int activeHubSyncs;

	public static class HubUserInfo
	{
		public final String accessToken;
		public final long userId;

		public HubUserInfo(final String accessToken, final long userId)
		{
			this.accessToken = accessToken;
			this.userId = userId;
		}

		@Override
		public String toString()
		{
			// The token is masked so that logging the object does not print it.
			return "HubUserInfo{userId=" + userId + ", accessToken=" + (accessToken == null ? null : "…") + '}';
		}
	}

	public static ElbedorHub getInstance()
	{
		return getInstance(CityMaps2GoApplication.get());
	}

	public static synchronized ElbedorHub getInstance(final Context context)
	{
		if (instance == null)
		{
			// Only the application context is kept, so a passed activity is not held by the
			// singleton.
			instance = new ElbedorHub(context.getApplicationContext());
		}
		return instance;
	}

	private ElbedorHub(final Context context)
	{
		this.context = context;
		accountManager = AccountManager.get(context);
		accountType = context.getString(R.string.gradle_elbedor_account_type);
		backgroundQueue = startQueue(4);
		// One thread, so token requests run one after another.
		tokenQueue = startQueue(1);
	}

	private static RequestQueue startQueue(final int threads)
	{
		// Runnable::run delivers answers on the network thread itself, so a waiting future
		// completes without the main thread; NoCache keeps no answers.
		final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), threads, new ExecutorDelivery(Runnable::run));
		queue.start();
		return queue;
	}

	/** Sends a request; its listeners are called on the main thread. */
	public void query(final Request<?> request)
	{
		((CityMaps2GoApplication) context).getRequestQueue().add(request);
	}

	/** Sends a request and waits for its answer, which the future was made the listener of; not on the main thread. */
	public <T> T queryAndWait(final Request<T> request, final RequestFuture<T> future) throws InterruptedException, ExecutionException, TimeoutException
	{
		// Throws TimeoutException when the answer takes longer than TIMEOUT_SECONDS.
		backgroundQueue.add(request);
		return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}

	/** The hub's account on the device, added (without tokens) when there is none. */
	public synchronized Account getAccount()
	{
		// Synchronized so that two first callers do not both add an account.
		final Account[] accounts = accountManager.getAccountsByType(accountType);
		if (accounts.length > 0)
		{
			// Only the first account of the type is used.
			return accounts[0];
		}
		final Account account = new Account(context.getString(R.string.app_name), accountType);
		accountManager.addAccountExplicitly(account, null, null);
		// The new account is made syncable and set to sync automatically for both the hub store
		// and the events.
		for (final String authority : new String[] { HubContract.getContentAuthority(), EventsContract.getContentAuthority() })
		{
			ContentResolver.setIsSyncable(account, authority, 1);
			ContentResolver.setSyncAutomatically(account, authority, true);
		}
		return account;
	}

	private Account peekAccount()
	{
		final Account[] accounts = accountManager.getAccountsByType(accountType);
		return accounts.length > 0 ? accounts[0] : null;
	}

	/** The hub's id of the user, without asking the hub; 0 when the device has none yet. */
	public long peekUserId()
	{
		final Account account = peekAccount();
		final String userId = account == null ? null : accountManager.getUserData(account, USER_DATA_USER_ID);
		// The id is kept as a decimal string in the account's user data.
		return userId == null ? 0 : Long.parseLong(userId);
	}

	public String getRefreshToken()
	{
		final Account account = peekAccount();
		// The refresh token is kept as the account's password.
		return account == null ? null : accountManager.getPassword(account);
	}

	/**
	 * The access token, from the hub when the device holds none: renewed with the refresh token, or
	 * an anonymous user's. Null when the hub cannot be reached. Not on the main thread.
	 */
	public String getAccessToken()
	{
		// Only one caller fetches a token at a time; the others wait, then find the stored one.
		synchronized (tokenLock)
		{
			final Account account = getAccount();
			final String token = accountManager.peekAuthToken(account, TOKEN_TYPE_ACCESS);
			if (token != null)
			{
				return token;
			}
			final RequestFuture<TokenResponse> future = RequestFuture.newFuture();
			// With a refresh token the hub renews this user's tokens; without one it hands out an
			// anonymous user's.
			tokenQueue.add(new TokenRequest(getRefreshToken() != null ? TokenRequest.TokenType.REFRESH : TokenRequest.TokenType.NONE, future, future));
			try
			{
				final TokenResponse response = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				// Stored before returning, so that callers waiting on the lock find the token.
				storeTokens(response);
				return response.getAccessToken();
			}
			catch (InterruptedException | ExecutionException | TimeoutException e)
			{
				// Any failure, a timeout included, gives null instead of throwing.
				Logger.w("ElbedorHub.getAccessToken", "could not get a token", e);
				return null;
			}
		}
	}

	/** The user and access token that syncs run for; null when there is no token. Not on the main thread. */
	public HubUserInfo getHubUserInfo()
	{
		final String accessToken = getAccessToken();
		// The user id is read after the token, so it is the one storeTokens has just kept.
		return accessToken == null ? null : new HubUserInfo(accessToken, peekUserId());
	}

	/** Keeps the tokens and user id that the hub answered; a new user id is broadcast as "userid_changed". */
	public void storeTokens(final TokenResponse response)
	{
		final Account account = getAccount();
		// Read before the new id is written, to tell whether the user changed.
		final long oldUserId = peekUserId();
		accountManager.setPassword(account, response.getRefreshToken());
		accountManager.setAuthToken(account, TOKEN_TYPE_ACCESS, response.getAccessToken());
		accountManager.setUserData(account, USER_DATA_USER_ID, Long.toString(response.getUserId()));
		if (oldUserId != response.getUserId())
		{
			userChanged();
		}
	}

	/** Removes the hub's account, with the user's tokens, from the device (logout). */
	public synchronized void removeAccount()
	{
		final Account account = peekAccount();
		if (account != null)
		{
			// Invalidated while the account still exists, since invalidateAccessToken looks the
			// account up.
			invalidateAccessToken();
			accountManager.removeAccountExplicitly(account);
			userChanged();
		}
	}

	private void userChanged()
	{
		// Clears the last download times, so the next sync downloads everything for the new user.
		getSyncPreferences().edit().clear().apply();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("userid_changed"));
	}

	/** What the syncs keep between runs (the hub time each kind was last downloaded at); a new user starts anew. */
	public SharedPreferences getSyncPreferences()
	{
		return context.getSharedPreferences("hubsync", Context.MODE_PRIVATE);
	}

	/** Drops the access token; the next request gets a new one with the refresh token. */
	public void invalidateAccessToken()
	{
		final Account account = peekAccount();
		final String token = account == null ? null : accountManager.peekAuthToken(account, TOKEN_TYPE_ACCESS);
		if (token != null)
		{
			// After this, peekAuthToken gives null and getAccessToken asks the hub again.
			accountManager.invalidateAuthToken(accountType, token);
		}
	}

	public void requestSync()
	{
		requestSync(null);
	}

	/** Asks Android to sync the hub's local store with the hub. */
	public void requestSync(final String reason)
	{
		final Bundle extras = new Bundle();
		extras.putString("reason", reason);
		requestSync(HubContract.getContentAuthority(), extras);
	}

	/**
	 * Asks Android to sync the authority's data with the hub (only the local changes up when
	 * uploadOnly); the callback hears when that sync starts and ends.
	 */
	public void requestSyncForAuthority(final Context context, final SyncCallback callback, final String authority, final String caller, final boolean uploadOnly)
	{
		if (callback != null)
		{
			// Single use: the observer is dropped after the authority's next finished sync.
			syncObservers.add(new SyncObserver(authority, callback, true));
		}
		final Bundle extras = new Bundle();
		extras.putString("caller", caller);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, uploadOnly);
		requestSync(authority, extras);
	}

	private void requestSync(final String authority, final Bundle extras)
	{
		// Manual makes Android ignore the sync settings and backoff; expedited puts the sync
		// first.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// getAccount first adds the account if there is none.
		ContentResolver.requestSync(getAccount(), authority, extras);
	}

	/** The callback hears every sync of the hub's local store until the observer is unregistered (or one sync when singleUse). */
	public SyncObserver registerSyncObserver(final Context context, final SyncCallback callback, final boolean singleUse)
	{
		final SyncObserver observer = new SyncObserver(HubContract.getContentAuthority(), callback, singleUse);
		syncObservers.add(observer);
		return observer;
	}

	public void unregisterSyncObserver(final SyncObserver observer)
	{
		syncObservers.remove(observer);
	}

	/** Whether a sync of the hub's local store is running. */
	public synchronized boolean isCurrentlySyncing()
	{
		return activeHubSyncs > 0;
	}

	/** Called by the sync adapters when a sync of the authority starts. */
	public void onSyncStarted(final String authority)
	{
		// The count changes under the lock; the callbacks are posted outside it.
		synchronized (this)
		{
			if (HubContract.getContentAuthority().equals(authority))
			{
				activeHubSyncs++;
			}
		}
		for (final SyncObserver observer : syncObservers)
		{
			if (observer.getAuthority().equals(authority))
			{
				// Posted, so callbacks run on the main thread whatever thread calls here.
				mainHandler.post(() -> observer.getCallback().onSyncStarted());
			}
		}
	}

	/** Called by the sync adapters when a sync of the authority ends. */
	public void onSyncFinished(final String authority, final boolean success)
	{
		synchronized (this)
		{
			if (HubContract.getContentAuthority().equals(authority))
			{
				// Only syncs of the hub store are counted, as in onSyncStarted.
				activeHubSyncs--;
			}
		}
		// Iterating a CopyOnWriteArrayList walks a snapshot, so removing a single-use observer
		// inside the loop is allowed.
		for (final SyncObserver observer : syncObservers)
		{
			if (observer.getAuthority().equals(authority))
			{
				if (observer.isSingleUse())
				{
					syncObservers.remove(observer);
				}
				mainHandler.post(() -> observer.getCallback().onSyncFinished(success));
			}
		}
	}
}
