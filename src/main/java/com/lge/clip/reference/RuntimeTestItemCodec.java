/*
 * Event-bus codec for RuntimeTestItem that allows local delivery only. transform passes the same
 * object through, the wire methods throw IllegalStateException, and -1 marks a user codec.
 */
package com.lge.clip.reference;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

public class RuntimeTestItemCodec implements MessageCodec<RuntimeTestItem, Object> {

	@Override
	public void encodeToWire(Buffer buffer, RuntimeTestItem s) {
		throw new IllegalStateException();
	}

	@Override
	public Object decodeFromWire(int position, Buffer buffer) {
		throw new IllegalStateException();
	}

	@Override
	public Object transform(RuntimeTestItem s) {
		return s;
	}

	@Override
	public String name() {
		return this.getClass().getSimpleName();
	}

	@Override
	public byte systemCodecID() {
		return -1;
	}
}
