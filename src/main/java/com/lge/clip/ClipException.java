/*
 * A checked exception whose four constructors each pass their arguments straight to the matching
 * Exception constructor.
 */
package com.lge.clip;

/**
 * a checked exception
 */
@Deprecated
public final class ClipException extends Exception {

	public ClipException() {
		super();
	}

	public ClipException(String message) {
		super(message);
	}

	public ClipException(Throwable cause) {
		super(cause);
	}

	public ClipException(String message, Throwable cause) {
		super(message, cause);
	}

}
