/*
 * Subclass of GTHelperException with no state of its own; every constructor forwards unchanged to
 * the parent constructor with the same parameters.
 */
package com.raltaro.gtasksbeta.exceptions;

public class ConnException extends GTHelperException {
	private static final long serialVersionUID = 6448740958455526568L;

	public ConnException() {
		super();
	}

	public ConnException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ConnException(String detailMessage) {
		super(detailMessage);
	}

	public ConnException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * A type distinct from AuthException lets a catch clause tell the two failures apart, while
	 * both still share getWire and isRecoverable.
	 */
	public ConnException(String detailMessage, CharSequence wire, boolean recoverable, Throwable throwable) {
		super(detailMessage, wire, recoverable, throwable);
	}

	public ConnException(String detailMessage, CharSequence wire, boolean recoverable) {
		super(detailMessage, wire, recoverable);
	}

	public ConnException(Throwable throwable, CharSequence wire, boolean recoverable) {
		super(throwable, wire, recoverable);
	}
}
