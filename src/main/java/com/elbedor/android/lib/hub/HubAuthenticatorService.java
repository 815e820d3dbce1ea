/*
 * A bound service whose binder is an account authenticator whose methods either return null or
 * throw UnsupportedOperationException. The authenticator is built once in onCreate, and each bind
 * hands out that same binder.
 */
package com.elbedor.android.lib.hub;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the hub's account type: the app adds and fills its account itself
 * (ElbedorHub), so the system's account screens can neither add accounts nor hand out tokens.
 */
public class HubAuthenticatorService extends Service
{
	/**
	 * Set in onCreate, which Android runs before any onBind, so onBind never sees it null.
	 */
	private Authenticator authenticator;

	@Override
	public void onCreate()
	{
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return authenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator
	{
		Authenticator(final Service service)
		{
			super(service);
		}

		@Override
		public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options)
		{
			return null;
		}

		@Override
		public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options)
		{
			return null;
		}

		@Override
		public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(final String authTokenType)
		{
			// No token type has a label.
			return null;
		}

		@Override
		public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features)
		{
			throw new UnsupportedOperationException();
		}
	}
}
