/*
 * Holds a map name and key plus a value and a long ttl. The public constructors accept only Long,
 * String or JsonObject values and set ttl to 0 when none is given. A JsonObject value is copied
 * when the message is built and again on each getValue call, so neither the sender nor a reader
 * can change the stored object.
 */
package com.lge.clip.sharedData.api.message;

import io.vertx.core.json.JsonObject;

public final class SharedDataPutMessage extends SharedDataBaseMessage {
	private final Object value;
	private final long ttl;

	/**
	 * Package-private so the codec can rebuild a message from an Object already decoded from JSON.
	 */
	SharedDataPutMessage(String mapName, String key, Object value, long ttl) {
		super(mapName, key);
		this.value = value;
		this.ttl = ttl;
	}

	public SharedDataPutMessage(String mapName, String key, Long value) {
		this(mapName, key, (Object)value, 0);
	}

	public SharedDataPutMessage(String mapName, String key, String value) {
		this(mapName, key, (Object)value, 0);
	}

	public SharedDataPutMessage(String mapName, String key, JsonObject value) {
		this(mapName, key, (Object)value.copy(), 0);
	}

	public SharedDataPutMessage(String mapName, String key, Long value, long ttl) {
		this(mapName, key, (Object)value, ttl);
	}

	public SharedDataPutMessage(String mapName, String key, String value, long ttl) {
		this(mapName, key, (Object)value, ttl);
	}

	public SharedDataPutMessage(String mapName, String key, JsonObject value, long ttl) {
		this(mapName, key, (Object)value.copy(), ttl);
	}

	public Object getValue() {
		if (value instanceof JsonObject) {
			return ((JsonObject)value).copy();
		}
		return value;
	}

	public long getTtl() {
		return ttl;
	}

	@Override
	public String toString() {
		return "SharedDataPutMessage [value=" + value + ", ttl=" + ttl + ", getMapName()=" + getMapName() + ", getKey()=" + getKey() + "]";
	}
}
