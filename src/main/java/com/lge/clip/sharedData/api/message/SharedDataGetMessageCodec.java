/*
 * Writes a get message as a length-prefixed UTF-8 JSON section holding the value type's class
 * name, followed by the map name and key section from SharedDataBaseMessageCodec. Decoding reads
 * the sections in the same order and turns the name back into a Class.
 */
package com.lge.clip.sharedData.api.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

public final class SharedDataGetMessageCodec implements MessageCodec<SharedDataGetMessage, SharedDataGetMessage> {
	private static final String JSON_VALUE_TYPE = "valueType";

	@Override
	public void encodeToWire(Buffer buffer, SharedDataGetMessage message) {
		JsonObject jsonToEncode = new JsonObject();
		// The value type travels as its class name.
		jsonToEncode.put(JSON_VALUE_TYPE, message.getValueType().getName());
		
		String jsonToStr = jsonToEncode.encode();
		
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
		
		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		sdArgsCodec.encodeToWire(buffer, message);
	}

	@Override
	public SharedDataGetMessage decodeFromWire(int position, Buffer buffer) {
		int length = buffer.getInt(position);

		int index = position + 4;
		String jsonStr = buffer.getString(index, index += length);
		JsonObject contentJson = new JsonObject(jsonStr);
		Class valueType;
		try {
			// Class.forName loads the named class, so the receiving side must be able to load it;
			// for Long the name is java.lang.Long. A missing class is rethrown as an
			// IllegalArgumentException, so callers see an unchecked exception rather than
			// ClassNotFoundException.
			valueType = Class.forName(contentJson.getString(JSON_VALUE_TYPE));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		
		SharedDataBaseMessageCodec sdArgsCodec = new SharedDataBaseMessageCodec();
		SharedDataBaseMessage sdArgs = sdArgsCodec.decodeFromWire(index, buffer);

		return new SharedDataGetMessage(sdArgs.getMapName(), sdArgs.getKey(), valueType);
	}

	@Override
	public SharedDataGetMessage transform(SharedDataGetMessage message) {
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
