package com.lge.clip;

import io.vertx.core.Vertx;

import java.util.Collections;
import java.util.Map;

/**
 * Singleton class for Common Config JSON
 */
public final class ClipConfig {

	/**
	 * Runs when the class is first loaded, so that must happen on a Vert.x context thread whose
	 * config has "commonConfig"; otherwise loading fails.
	 */
	private static Map<String, Object> sConfig = Collections
			.unmodifiableMap(Vertx.currentContext().config().getJsonObject("commonConfig").getMap());

	private ClipConfig() {

	}

	/**
	 * Get instance of Common Config
	 *
	 * @return an immutable Common Config
	 */
	public static Map<String, Object> getInstance() {
		return sConfig;
	}
}
