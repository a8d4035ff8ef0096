/*
 * Holds a map name and key, via the base message, plus a long variation fixed at construction. The
 * two-argument constructor sets the variation to 1.
 */
package com.lge.clip.sharedData.api.message;

public final class SharedDataDecMessage extends SharedDataBaseMessage {
	private final long variation;

	public SharedDataDecMessage(String mapName, String key, long variation) {
		super(mapName, key);
		this.variation = variation;
	}

	public SharedDataDecMessage(String mapName, String key) {
		super(mapName, key);
		this.variation = 1L;
	}

	public long getVariation() {
		return variation;
	}

	@Override
	public String toString() {
		return "SharedDataDeltaMessage [" + super.toString() +  ", variation=" + variation + "]";
	}
}
