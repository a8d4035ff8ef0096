package com.lge.clip.router;

import com.lge.clip.vertxAsync.Waterfall;
import com.lge.clip.vertxAsync.internal.NestedWaterfall;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.function.BiConsumer;

/**
 * FeatureRouterNestedWaterfall appends a task to the end of task list. 
 * 
 * FeatureRouterNestedWaterfall extends the function that is able to send a message to a feature provider through EventBus. to NestedWaterfall.
 * To provide the function, FeatureRouterNestedWaterfall has FeatureRouter instance.
 */
public class FeatureRouterNestedWaterfall<T, R> extends NestedWaterfall<T, R>
{
	/**
	 * Kept so that add steps further down the chain can route through the same router.
	 */
	private FeatureRouter featureRouter = null;
	
    /**
     * @param parentWaterfall parent Waterfall instance
     * @param task should call resultHandler to move the next task
     * @param featureRouter FeatureRouter instance
     */
	public FeatureRouterNestedWaterfall(Waterfall<T> parentWaterfall, BiConsumer<T, Handler<AsyncResult<R>>> task, FeatureRouter featureRouter)
	{
        super(parentWaterfall, task);
		this.featureRouter = featureRouter;
	}
	
	/**
	 * Append a task to the end of task list
	 * 
	 * @param task should call callback BiConsumer to move the next task
	 * @return Waterfall instance
	 */
	@Override
	public <S> Waterfall<S> add(BiConsumer<R, BiConsumer<Feature, Object>> task)
	{
		// Same adaptation as in the default waterfall: the callback routes feature and msg, and
		// the reply's result becomes this step's result.
		return new FeatureRouterNestedWaterfall<>(this, (result, taskHandler) -> task.accept(result,
				(feature, msg) -> featureRouter.route(feature, msg, taskHandler)), featureRouter);
	}
}
