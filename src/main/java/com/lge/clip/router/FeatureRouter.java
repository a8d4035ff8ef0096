package com.lge.clip.router;

import com.lge.clip.vertxAsync.Waterfall;
import com.lge.clip.vertxAsync.WaterfallBuilder;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;

/**
 * FeatureRouter is a class to route a feature & message to a feature provider through EventBus
 * 
 * FeatureRouter can make a task list using WaterFall
 */
public class FeatureRouter implements WaterfallBuilder
{
	// message codec 등록
	static
	{
		// Runs once, when the class is loaded. Vertx.currentContext() must be non-null then, so
		// the first use of this class has to happen on a Vert.x thread.
		EventBus sEventBus = Vertx.currentContext().owner().eventBus();
		sEventBus.registerDefaultCodec(Feature.class, new FeatureMessageCodec());
	}
	
	
	/**
	 * Every instance sends through this one bus, which belongs to the Vert.x instance of the
	 * context that loaded the class.
	 */
	private static final EventBus sEventBus = Vertx.currentContext().owner().eventBus();
	
	private Logger logger = null;
	private Logger routerLogger = null; 
	

	/**
	 * Create instance of FeatureRouter
	 * 
	 * @param eventBus EventBus instance
	 * @param commonConfig common config json
	 * @param logger Logger instance to log task flow details
	 */
	public FeatureRouter(EventBus eventBus, JsonObject commonConfig, Logger logger)
	{
		// logger records the request and the reply of each route. routerLogger is named after this
		// class and takes the message bodies at trace level.
		this.logger = logger;
		this.routerLogger = LoggerFactory.getLogger(getClass()); 
	}
	
	/**
	 * Route a message to a feature provider through EventBus.
	 * 
	 * @param feature
	 * @param msg
	 */
	@Deprecated
	public <T> void route(Feature feature, Object msg)
	{
		route(feature.getFeature(), msg, new DeliveryOptions(), null);
	}
	
	/**
	 * Route a message to a feature provider through EventBus.
	 * 
	 * @param feature
	 * @param msg
	 * @param resultHandler can be null.
	 */
	@Deprecated
	public <T> void route(Feature feature, Object msg, Handler<AsyncResult<T>> resultHandler)
	{
		route(feature.getFeature(), msg, new DeliveryOptions(), resultHandler);
	}

	
	/**
	 * Route a message to a feature provider through EventBus.
	 * 
	 * @param feature
	 * @param msg
	 * @param option
	 * @param resultHandler can be null.
	 */
	@Deprecated
	public <T> void route(Feature feature, Object msg, DeliveryOptions option, Handler<AsyncResult<T>> resultHandler)
	{
		// The Feature overloads use only the feature name, as the event bus address.
		route(feature.getFeature(), msg, option, resultHandler);
	}
	
	
	/**
	 * Route a message to a feature provider through EventBus.
	 * 
	 * @param address
	 * @param msg
	 */
	public <T> void route(String address, Object msg)
	{
		route(address, msg, new DeliveryOptions(), null);
	}

	/**
	 * Route a message to a feature provider through EventBus.
	 * 
	 * @param address
	 * @param msg
	 * @param resultHandler
	 */
	public <T> void route(String address, Object msg, Handler<AsyncResult<T>> resultHandler)
	{
		route(address, msg, new DeliveryOptions(), resultHandler);
	}

	
	/**
	 * Route a message to a feature provider through EventBus.
	 * 
	 * @param address
	 * @param msg
	 * @param option
	 * @param resultHandler can be null.
	 */
	public <T> void route(String address, Object msg, DeliveryOptions option, Handler<AsyncResult<T>> resultHandler)
	{
		// A null or empty address fails at once with "invalid argument" and nothing is sent.
		// Without a resultHandler, such a call has no visible effect.
		if(StringUtils.isEmpty(address))
		{
			if (Objects.nonNull(resultHandler))
			{
				resultHandler.handle(Future.failedFuture("invalid argument"));
			}
			return;
		}
		
		logger.debug("-> [" + address + "]");
		
		// JsonObject bodies are logged pretty-printed. Any other body is handed to the logger as
		// is.
		if(msg instanceof JsonObject) {
			// Use prettyJSON string
			routerLogger.trace(((JsonObject)msg).encodePrettily());
		} else {
			routerLogger.trace(msg);
		}
		
		// With no resultHandler, handler stays null, so the message is sent without waiting for a
		// reply.
		Handler<AsyncResult<Message<T>>> handler = ((Objects.isNull(resultHandler)) ? null : (result -> 
		{
			if (result.failed())
			{
				logger.error("<- [" + address + "] : fail(" + result.cause() + ")");
				// Any send failure, whether a timeout, no consumer or a failed reply, is passed on
				// with the same cause.
				resultHandler.handle(Future.failedFuture(result.cause()));
			}
			else
			{
				logger.debug("<- [" + address + "] : success");
				// 성공의 결과로 EventBus 수신 데이터를 전달한다.
				resultHandler.handle(Future.succeededFuture(result.result().body()));
			}
		}));

		sEventBus.send(address, msg, option, handler);	
	}

	
	/**
	 * Append a task to the beginning of task list
	 * 
	 * @param task should call resultHandler to move the next task.
	 * @return Waterfall instance
	 */
	@Override
	public <T> Waterfall<T> task(Consumer<Handler<AsyncResult<T>>> task)
	{
		// This is the head of a chain. The router is carried along so that later add steps can
		// route messages.
		return new FeatureRouterDefaultWaterfall<>(task, this);
	}
	
	/**
	 * Append a task to route a message to a feature provider and to handle result data.
	 * 
	 * @param feature
	 * @param msg
	 * @return Waterfall instance
	 */
	@Deprecated
	public <T> Waterfall<T> add(Feature feature, Object msg)
	{
		return task(taskHandler -> route(feature, msg, new DeliveryOptions(), taskHandler));
	}
	
	/**
	 * Append a task to route a message to a feature provider and to handle result data.
	 * 
	 * @param feature
	 * @param msg
	 * @param option
	 * @return Waterfall instance
	 */
	@Deprecated
	public <T> Waterfall<T> add(Feature feature, Object msg, DeliveryOptions option)
	{
		return task(taskHandler -> route(feature, msg, option, taskHandler));
	}
	
	
	/**
	 * Append a task to route a message to a feature provider and to handle result data.
	 * 
	 * @param address
	 * @param msg
	 * @return Waterfall instance
	 */
	public <T> Waterfall<T> add(String address, Object msg)
	{
		// The address is wrapped in a Feature and goes through the same route path, including the
		// empty-address check.
		return task(taskHandler -> route(new Feature(address), msg, new DeliveryOptions(), taskHandler));
	}
	
	/**
	 * Append a task to route a message to a feature provider and to handle result data.
	 * 
	 * @param address
	 * @param msg
	 * @param option
	 * @return Waterfall instance
	 */
	public <T> Waterfall<T> add(String address, Object msg, DeliveryOptions option)
	{
		return task(taskHandler -> route(new Feature(address), msg, option, taskHandler));
	}

}
