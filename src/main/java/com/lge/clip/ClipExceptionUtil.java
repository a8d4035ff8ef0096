package com.lge.clip;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * provides util methods for processing Exception
 */
public final class ClipExceptionUtil {

	/**
	 * Get Error message and stack trace
	 *
	 * @param throwable a Throwable
	 * @return message string of Exception and stack trace
	 */
	public static String getMessageAndStackTrace(Throwable throwable) {

		StringBuilder sb = new StringBuilder();

		// A null localized message is appended as "null"; the full stack trace follows on the next
		// line.
		sb.append(throwable.getLocalizedMessage()).append('\n').append("stack trace: ")
				.append(ExceptionUtils.getStackTrace(throwable));

		return sb.toString();
	}

}
