/*
 * Serializes the map name and key that every shared-data message in this package carries, and each
 * other codec here calls it to write or read that part. On the wire it is a 4-byte length followed
 * by that many bytes of UTF-8 JSON.
 */
package com.lge.clip.sharedData.api.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

public final class SharedDataBaseMessageCodec implements MessageCodec<SharedDataBaseMessage, SharedDataBaseMessage> {
	private static final String JSON_MAP_NAME = "mapName";
	private static final String JSON_KEY = "key";

	@Override
	public void encodeToWire(Buffer buffer, SharedDataBaseMessage message) {
		JsonObject jsonToEncode = new JsonObject();
		jsonToEncode.put(JSON_MAP_NAME, message.getMapName());
		jsonToEncode.put(JSON_KEY, message.getKey());

		String jsonToStr = jsonToEncode.encode();

		// The prefix counts UTF-8 bytes, not chars, so decoding by byte offsets stays right for
		// non-ASCII names. For map name "m" and key "k" the JSON is 25 bytes, so the section takes
		// 29.
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
	}

	@Override
	public SharedDataBaseMessage decodeFromWire(int position, Buffer buffer) {
		int length = buffer.getInt(position);
		int index = position + 4;

		String jsonStr = buffer.getString(index, index += length);
		JsonObject contentJson = new JsonObject(jsonStr);
		
		String mapName = contentJson.getString(JSON_MAP_NAME);
		String key = contentJson.getString(JSON_KEY);
		
		return new SharedDataBaseMessage(mapName, key);
	}

	@Override
	public SharedDataBaseMessage transform(SharedDataBaseMessage message) {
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
