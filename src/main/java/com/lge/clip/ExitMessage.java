/*
 * An immutable pair of who asked for an exit and why, both fixed at construction.
 */
package com.lge.clip;

public final class ExitMessage {
	private final String producer;
	private final String cause;

	public ExitMessage(String producer, String cause) {
		this.producer = producer;
		this.cause = cause;
	}

	public String getProducer() {
		return producer;
	}

	public String getCause() {
		return cause;
	}
}
