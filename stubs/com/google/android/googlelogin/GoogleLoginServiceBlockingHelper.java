// Stand-in for the device's Google sign-in service: hands on to the host's AccountManager tokens.
package com.google.android.googlelogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleLoginServiceBlockingHelper {
	static final String ACCOUNT_TYPE = "com.google";

	public static class AuthenticationException extends Exception {
		private static final long serialVersionUID = 1L;

		public AuthenticationException(String message) {
			super(message);
		}
	}

	private final AccountManager accountManager;

	public GoogleLoginServiceBlockingHelper(Context context) {
		accountManager = AccountManager.get(context);
	}

	public String getAuthToken(String account, String service) throws AuthenticationException {
		String token;
		try {
			token = accountManager.blockingGetAuthToken(new Account(account, ACCOUNT_TYPE), service, true);
		} catch (Exception e) {
			throw new AuthenticationException(e.toString());
		}
		if (token == null) {
			throw new AuthenticationException("unable to find auth token for account");
		}
		return token;
	}

	public void invalidateAuthToken(String token) {
		accountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
	}
}
