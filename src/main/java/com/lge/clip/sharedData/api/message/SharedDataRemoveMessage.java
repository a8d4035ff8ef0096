/*
 * Holds only the map name and key from the base message, with no fields of its own, so its codec
 * sends just those.
 */
package com.lge.clip.sharedData.api.message;

public final class SharedDataRemoveMessage extends SharedDataBaseMessage {

	public SharedDataRemoveMessage(String mapName, String key) {
		super(mapName, key);
	}

	@Override
	public String toString() {
		return "SharedDataRemoveMessage [getMapName()=" + getMapName() + ", getKey()=" + getKey() + "]";
	}
}
