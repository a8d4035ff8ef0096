package com.lge.clip;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.util.function.BiConsumer;

/**
 * Chain of deploy steps. Each node points to the previous node; running a node
 * runs the previous nodes first and then its own item with their result.
 */
class DeployVerticleWrapper<T> {
	private DeployVerticleWrapper<T> prev;
	private BiConsumer<T, Handler<AsyncResult<T>>> item;

	/**
	 * Head of a chain; its item is null and is never called.
	 */
	DeployVerticleWrapper() {
		this.prev = null;
		this.item = null;
	}

	private DeployVerticleWrapper(DeployVerticleWrapper<T> prev, BiConsumer<T, Handler<AsyncResult<T>>> item) {
		this.prev = prev;
		this.item = item;
	}

	DeployVerticleWrapper<T> add(BiConsumer<T, Handler<AsyncResult<T>>> item) {
		return new DeployVerticleWrapper<>(this, item);
	}

	/**
	 * The head succeeds with a null result, and each item receives the previous item's result. The
	 * first failure skips all later items. Recursion depth equals the chain length.
	 */
	void run(Handler<AsyncResult<T>> handler) {
		if (prev != null) {
			prev.run(res -> {
				if (res.failed()) {
					handler.handle(Future.failedFuture(res.cause()));
				} else {
					item.accept(res.result(), handler);
				}
			});
		} else
			handler.handle(Future.succeededFuture());
	}
}
