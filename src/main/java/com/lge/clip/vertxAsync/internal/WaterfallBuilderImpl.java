/*
 * Begins a waterfall: task wraps the input-free first step in a DefaultWaterfall, and later steps
 * then chain onto it.
 */
package com.lge.clip.vertxAsync.internal;

import com.lge.clip.vertxAsync.Waterfall;
import com.lge.clip.vertxAsync.WaterfallBuilder;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.function.Consumer;

public class WaterfallBuilderImpl implements WaterfallBuilder {

    @Override
    public <R> Waterfall<R> task(Consumer<Handler<AsyncResult<R>>> runnable) {
        return new DefaultWaterfall<>(runnable);
    }
}
