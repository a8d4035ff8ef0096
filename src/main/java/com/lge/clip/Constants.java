/*
 * Shared string constants: two config keys, two protocol names and a JSON field name.
 */
package com.lge.clip;

public final class Constants {
	// from json file
	public static final String CONF_EVENTBUS_MAP_SERVICE = "eventbusMapService";
	public static final String CONF_EVENTBUS_UNMAP_SERVICE = "eventbusUnmapService";
	public static final String STR_HTTP = "http";
	public static final String STR_MQTT = "mqtt";
	public static final String JSON_MESSAGE = "message";

	/**
	 * Private, so no instance ever exists.
	 */
	private Constants() {
	}
}
