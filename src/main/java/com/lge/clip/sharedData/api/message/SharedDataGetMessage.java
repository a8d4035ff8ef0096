/*
 * Holds a map name and key plus the Class of the value being asked for. The constructor is
 * package-private, so code outside this package can only use the static factories, which limit
 * that class to Long, String or JsonObject.
 */
package com.lge.clip.sharedData.api.message;

import io.vertx.core.json.JsonObject;

public final class SharedDataGetMessage extends SharedDataBaseMessage {
	/**
	 * Raw Class, sent over the wire by its name.
	 */
	private final Class valueType;

	SharedDataGetMessage(String mapName, String key, Class dataType) {
		super(mapName, key);
		this.valueType = dataType;
	}
	
	public static SharedDataGetMessage ofLongTypeValue(String mapName, String key) {
		return new SharedDataGetMessage(mapName, key, Long.class);
	}

	public static SharedDataGetMessage ofStringTypeValue(String mapName, String key) {
		return new SharedDataGetMessage(mapName, key, String.class);
	}

	public static SharedDataGetMessage ofJsonObjectTypeValue(String mapName, String key) {
		return new SharedDataGetMessage(mapName, key, JsonObject.class);
	}

	public Class getValueType() {
		return valueType;
	}

	@Override
	public String toString() {
		return "SharedDataGetMessage [" + super.toString() + ", valueType=" + valueType + "]";
	}
}
