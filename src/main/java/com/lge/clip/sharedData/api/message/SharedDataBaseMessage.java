package com.lge.clip.sharedData.api.message;

/**
 * Map name and key shared by every shared-data request message.
 */
public class SharedDataBaseMessage {
	private final String mapName;
	private final String key;

	public SharedDataBaseMessage(String mapName, String key) {
		this.mapName = mapName;
		this.key = key;
	}

	public String getMapName() {
		return mapName;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return "mapName=" + mapName + ", key=" + key;
	}
}
