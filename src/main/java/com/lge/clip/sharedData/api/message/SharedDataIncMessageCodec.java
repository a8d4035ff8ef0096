/*
 * Sends the message as its own length-prefixed UTF-8 JSON with the variation, then the map name
 * and key section written by SharedDataBaseMessageCodec. Decoding must read the variation section
 * first to learn where the base section begins.
 */
package com.lge.clip.sharedData.api.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

public final class SharedDataIncMessageCodec implements MessageCodec<SharedDataIncMessage, SharedDataIncMessage> {
	private static final String JSON_VARIATION = "variation";

	@Override
	public void encodeToWire(Buffer buffer, SharedDataIncMessage message) {
		JsonObject jsonToEncode = new JsonObject();
		jsonToEncode.put(JSON_VARIATION, message.getVariation());
		
		String jsonToStr = jsonToEncode.encode();
		
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
		
		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		sdArgsCodec.encodeToWire(buffer, message);
	}

	@Override
	public SharedDataIncMessage decodeFromWire(int position, Buffer buffer) {
		int length = buffer.getInt(position);

		int index = position + 4;
		// Passing index += length as the end offset both bounds the JSON and moves index to the
		// next length prefix. A variation of 12 gives {"variation":12}, which is 16 bytes, so the
		// base section starts at position + 20.
		String jsonStr = buffer.getString(index, index += length);
		JsonObject contentJson = new JsonObject(jsonStr);
		Long variation = contentJson.getLong(JSON_VARIATION);

		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		SharedDataBaseMessage sdArgs = sdArgsCodec.decodeFromWire(index, buffer);
		
		return new SharedDataIncMessage(sdArgs.getMapName(), sdArgs.getKey(), variation);
	}

	@Override
	public SharedDataIncMessage transform(SharedDataIncMessage message) {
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
