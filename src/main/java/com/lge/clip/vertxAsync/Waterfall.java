/*
 * Typed chain of asynchronous steps: each task gets the current value T and reports its R result
 * through a Vert.x handler, and run takes the handler for the outcome.
 */
package com.lge.clip.vertxAsync;

import com.lge.clip.router.Feature;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.function.BiConsumer;

public interface Waterfall<T> {

    <R> Waterfall<R> task(BiConsumer<T, Handler<AsyncResult<R>>> runnable);

    <R> Waterfall<R> add(BiConsumer<T, BiConsumer<Feature, Object>> router);

    void run(Handler<AsyncResult<T>> consumer);
}
