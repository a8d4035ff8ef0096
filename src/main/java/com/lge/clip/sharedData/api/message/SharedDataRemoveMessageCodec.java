/*
 * Encodes and decodes a remove message entirely through SharedDataBaseMessageCodec, since the
 * message has no fields of its own. The wire form is a single length-prefixed JSON section with
 * the map name and key.
 */
package com.lge.clip.sharedData.api.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

public final class SharedDataRemoveMessageCodec implements MessageCodec<SharedDataRemoveMessage, SharedDataRemoveMessage> {
	@Override
	public void encodeToWire(Buffer buffer, SharedDataRemoveMessage message) {
		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		sdArgsCodec.encodeToWire(buffer, message);
	}

	@Override
	public SharedDataRemoveMessage decodeFromWire(int position, Buffer buffer) {
		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		// No section of its own comes before the base one, so decoding starts at position itself.
		SharedDataBaseMessage sdArgs = sdArgsCodec.decodeFromWire(position, buffer);
		
		return new SharedDataRemoveMessage(sdArgs.getMapName(), sdArgs.getKey());
	}

	@Override
	public SharedDataRemoveMessage transform(SharedDataRemoveMessage message) {
		return message;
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
