/*
 * Starts a chain with a first task that gets no input, only a result handler.
 */
package com.lge.clip.vertxAsync;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.function.Consumer;

public interface WaterfallBuilder {

    <R> Waterfall<R> task(Consumer<Handler<AsyncResult<R>>> runnable);
}
