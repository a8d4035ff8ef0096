package com.lge.clip.router;

import com.lge.clip.vertxAsync.Waterfall;
import com.lge.clip.vertxAsync.internal.DefaultWaterfall;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * FeatureRouterDefaultWaterfall appends a task to the beginning of task list. 
 * 
 * FeatureRouterDefaultWaterfall extends the function that is able to send a message to a feature provider through EventBus to DefaultWaterfall.
 * To provide the function, FeatureRouterDefaultWaterfall has FeatureRouter instance.
 */
public class FeatureRouterDefaultWaterfall<T> extends DefaultWaterfall<T>
{
	private FeatureRouter featureRouter = null;
	
	/**
	 * Create instance of FeatureRouterDefaultWaterfall
	 */
	public FeatureRouterDefaultWaterfall(Consumer<Handler<AsyncResult<T>>> task, FeatureRouter featureRouter)
	{
		super(task);
		this.featureRouter = featureRouter;
	}
	
	/**
	 * Append a task to the end of task list
	 * 
	 * @param task should call callback biconsumer to move the next task
	 * @return Waterfall instance
	 */
	@Override
	public <R> Waterfall<R> add(BiConsumer<T, BiConsumer<Feature, Object>> task)
	{
		// The task gets the previous result and a callback. Calling the callback with a feature
		// and a message routes them, and the reply completes this step. The router is handed on so
		// the chain keeps routing.
		return task((result, taskHandler) -> task.accept(result,
				(feature, msg) -> featureRouter.route(feature, msg, taskHandler)),
				featureRouter);
	}
	
	/**
	 * Append a task to the end of task list
	 * 
	 * @param task should call resultHandler to move the next task
	 * @return Waterfall instance
	 */
	public <R> Waterfall<R> task(BiConsumer<T, Handler<AsyncResult<R>>> task, FeatureRouter featureRouter)
	{
		// The new step keeps this waterfall as its parent, so it runs after this one.
		return new FeatureRouterNestedWaterfall<>(this, task, featureRouter);
	}
}
