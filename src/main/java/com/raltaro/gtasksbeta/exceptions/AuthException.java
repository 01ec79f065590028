/*
 * Subclass of GTHelperException with no fields or logic of its own; each constructor passes its
 * arguments straight to the matching parent constructor, which stores the wire text and
 * recoverable flag.
 */
package com.raltaro.gtasksbeta.exceptions;

public class AuthException extends GTHelperException {
	private static final long serialVersionUID = 1028857234949724390L;

	public AuthException() {
		super();
	}

	public AuthException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AuthException(String detailMessage) {
		super(detailMessage);
	}

	public AuthException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Only the three overloads that take wire and recoverable set those fields; the others leave
	 * wire null and recoverable false.
	 */
	public AuthException(String detailMessage, CharSequence wire, boolean recoverable, Throwable throwable) {
		super(detailMessage, wire, recoverable, throwable);
	}

	public AuthException(String detailMessage, CharSequence wire, boolean recoverable) {
		super(detailMessage, wire, recoverable);
	}

	public AuthException(Throwable throwable, CharSequence wire, boolean recoverable) {
		super(throwable, wire, recoverable);
	}
}
