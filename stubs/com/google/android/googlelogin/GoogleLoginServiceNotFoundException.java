// Stand-in for the sign-in service's "service not found" error.
package com.google.android.googlelogin;

public class GoogleLoginServiceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleLoginServiceNotFoundException(String message) {
		super(message);
	}
}
