package com.lge.clip.vertxAsync.internal;

import com.lge.clip.router.Feature;
import com.lge.clip.vertxAsync.Waterfall;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.util.function.BiConsumer;

/**
 * A later step: it runs after its parent and receives the parent's result. A failure anywhere
 * above skips this task and reaches run's handler.
 */
public class NestedWaterfall<T, R> implements Waterfall<R> {
    private final Waterfall<T> parentWaterfall;
    private final BiConsumer<T, Handler<AsyncResult<R>>> task;

    public NestedWaterfall(Waterfall<T> parentWaterfall, BiConsumer<T, Handler<AsyncResult<R>>> task) {
        this.parentWaterfall = parentWaterfall;
        this.task = task;
    }

    @Override
    public <S> Waterfall<S> task(BiConsumer<R, Handler<AsyncResult<S>>> runnable) {
        return new NestedWaterfall<>(this, runnable);
    }

    /**
     * Routing needs a FeatureRouter, so only the waterfalls that FeatureRouter builds can add.
     */
    @Override
    public <S> Waterfall<S> add(BiConsumer<R, BiConsumer<Feature, Object>> router) {
        throw new UnsupportedOperationException("add needs a waterfall built by FeatureRouter");
    }

    @Override
    public void run(Handler<AsyncResult<R>> consumer) {
        parentWaterfall.run(result -> {
            if (result.failed()) {
                consumer.handle(Future.failedFuture(result.cause()));
            } else {
                task.accept(result.result(), consumer);
            }
        });
    }
}
