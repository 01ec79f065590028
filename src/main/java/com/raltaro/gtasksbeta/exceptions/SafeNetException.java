/*
 * Subclass of GTHelperException that offers only the four plain constructors, so wire stays null
 * and recoverable stays false unless setRecoverable is called afterwards.
 */
package com.raltaro.gtasksbeta.exceptions;

public class SafeNetException extends GTHelperException {
	private static final long serialVersionUID = 3831044402192043456L;

	public SafeNetException() {
		super();
	}

	public SafeNetException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SafeNetException(String detailMessage) {
		super(detailMessage);
	}

	public SafeNetException(Throwable throwable) {
		super(throwable);
	}
}
