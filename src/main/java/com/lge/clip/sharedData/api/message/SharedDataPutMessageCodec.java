/*
 * Writes a put message as a length-prefixed UTF-8 JSON section with the value and ttl, followed by
 * the map name and key section from SharedDataBaseMessageCodec. Decoding reads them in that order.
 */
package com.lge.clip.sharedData.api.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

public final class SharedDataPutMessageCodec implements MessageCodec<SharedDataPutMessage, SharedDataPutMessage> {
	private static final String JSON_VALUE = "value";
	private static final String JSON_TTL = "ttl";

	@Override
	public void encodeToWire(Buffer buffer, SharedDataPutMessage message) {
		JsonObject jsonToEncode = new JsonObject();
		// A JsonObject value is nested as a JSON object, so the receiver gets a JsonObject back; a
		// Long or String stays a JSON number or string.
		jsonToEncode.put(JSON_VALUE, message.getValue());
		jsonToEncode.put(JSON_TTL, message.getTtl());
		
		String jsonToStr = jsonToEncode.encode();
		
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
		
		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		sdArgsCodec.encodeToWire(buffer, message);
	}

	@Override
	public SharedDataPutMessage decodeFromWire(int position, Buffer buffer) {
		int length = buffer.getInt(position);

		int index = position + 4;
		String jsonStr = buffer.getString(index, index += length);
		JsonObject contentJson = new JsonObject(jsonStr);
		Object value = contentJson.getValue(JSON_VALUE);
		// JSON gives a small number back as an Integer, while a put value is a Long.
		if (value instanceof Number) {
			value = ((Number) value).longValue();
		}
		// getLong converts whatever Number the parser produced. A ttl of 0 that comes back as an
		// Integer still reads as 0L.
		long ttl = contentJson.getLong(JSON_TTL);
		
		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		SharedDataBaseMessage sdArgs = sdArgsCodec.decodeFromWire(index, buffer);

		return new SharedDataPutMessage(sdArgs.getMapName(), sdArgs.getKey(), value, ttl);
	}

	@Override
	public SharedDataPutMessage transform(SharedDataPutMessage message) {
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
