/*
 * Base checked exception for the helper's failures, whose subclasses differ only by type; beyond
 * the message and cause it can carry a wire character sequence and a recoverable flag, which
 * callers read back through getWire and isRecoverable.
 */
package com.raltaro.gtasksbeta.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;

public class GTHelperException extends Exception {
	private static final long serialVersionUID = -1923821348550788683L;

	/**
	 * Null unless one of the three wire-taking constructors ran, and with no setter it cannot
	 * change after construction.
	 */
	private CharSequence wire;
	private boolean recoverable;

	/**
	 * Unlike wire, the flag can change after construction, so a catch block can mark the exception
	 * recoverable before rethrowing it.
	 */
	public void setRecoverable(boolean recoverable) {
		this.recoverable = recoverable;
	}

	public boolean isRecoverable() {
		return recoverable;
	}

	public CharSequence getWire() {
		return wire;
	}

	public GTHelperException() {
		super();
	}

	public GTHelperException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GTHelperException(String detailMessage) {
		super(detailMessage);
	}

	public GTHelperException(Throwable throwable) {
		super(throwable);
	}

	public GTHelperException(String detailMessage, CharSequence wire, boolean recoverable, Throwable throwable) {
		super(detailMessage, throwable);
		this.recoverable = recoverable;
		this.wire = wire;
	}

	public GTHelperException(String detailMessage, CharSequence wire, boolean recoverable) {
		super(detailMessage);
		this.recoverable = recoverable;
		this.wire = wire;
	}

	public GTHelperException(Throwable throwable, CharSequence wire, boolean recoverable) {
		super(throwable);
		this.recoverable = recoverable;
		this.wire = wire;
	}

	/**
	 * These overrides only delegate to Throwable, so printed traces match the defaults and never
	 * show wire.
	 */
	@Override
	public void printStackTrace() {
		super.printStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream err) {
		super.printStackTrace(err);
	}

	@Override
	public void printStackTrace(PrintWriter err) {
		super.printStackTrace(err);
	}
}
