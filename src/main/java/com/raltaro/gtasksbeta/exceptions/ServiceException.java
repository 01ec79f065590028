/*
 * A GTHelperException whose type alone marks a failure as a service problem.
 * AfterSyncHelper.sendException posts the service-problem message for it, and the
 * connection-problem message for any other exception.
 */
package com.raltaro.gtasksbeta.exceptions;

/**
 * Constructors only forward to GTHelperException; without wire and recoverable, getWire() returns
 * null and isRecoverable() false.
 */
public class ServiceException extends GTHelperException {
	private static final long serialVersionUID = 4215337208612745309L;

	public ServiceException() {
		super();
	}

	public ServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServiceException(String detailMessage) {
		super(detailMessage);
	}

	public ServiceException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * wire is what sendException logs after the message, when it is not null. recoverable is
	 * passed on unchanged.
	 */
	public ServiceException(String detailMessage, CharSequence wire, boolean recoverable, Throwable throwable) {
		super(detailMessage, wire, recoverable, throwable);
	}

	public ServiceException(String detailMessage, CharSequence wire, boolean recoverable) {
		super(detailMessage, wire, recoverable);
	}

	public ServiceException(Throwable throwable, CharSequence wire, boolean recoverable) {
		super(throwable, wire, recoverable);
	}
}
