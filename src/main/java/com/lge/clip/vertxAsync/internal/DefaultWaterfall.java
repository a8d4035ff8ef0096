package com.lge.clip.vertxAsync.internal;

import com.lge.clip.router.Feature;
import com.lge.clip.vertxAsync.Waterfall;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * First step of a waterfall: its task takes no input.
 */
public class DefaultWaterfall<T> implements Waterfall<T> {
    private final Consumer<Handler<AsyncResult<T>>> task;

    public DefaultWaterfall(Consumer<Handler<AsyncResult<T>>> task) {
        this.task = task;
    }

    @Override
    public <R> Waterfall<R> task(BiConsumer<T, Handler<AsyncResult<R>>> runnable) {
        return new NestedWaterfall<>(this, runnable);
    }

    /**
     * Routing needs a FeatureRouter, so only the waterfalls that FeatureRouter builds can add.
     */
    @Override
    public <R> Waterfall<R> add(BiConsumer<T, BiConsumer<Feature, Object>> router) {
        throw new UnsupportedOperationException("add needs a waterfall built by FeatureRouter");
    }

    @Override
    public void run(Handler<AsyncResult<T>> consumer) {
        task.accept(consumer);
    }
}
