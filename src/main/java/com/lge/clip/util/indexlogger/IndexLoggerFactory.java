package com.lge.clip.util.indexlogger;

import io.vertx.core.logging.LoggerFactory;

/**
 * The only way to create an IndexLogger outside its package.
 */
public class IndexLoggerFactory {
	private IndexLoggerFactory() {
	}

	public static IndexLogger getLogger(Class<?> clazz) {
		return new IndexLogger(LoggerFactory.getLogger(clazz));
	}
}
