/*
 * Holds the shared settings of a protocol router server: its name, its feature router, its
 * verticle instance count and a local event-bus address read from the shared configuration.
 * Starting the server asks the feature router to route that address under the router name.
 * Subclasses record routes through the four abstract register methods. Each route matches by
 * method and either an exact path or a regular expression, and sends parsed messages either to an
 * event-bus address or to a handler.
 */
package com.lge.clip.protocol.router;

import com.lge.clip.ClipConfig;
import com.lge.clip.ClipVerticle;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import java.util.function.BiConsumer;

public abstract class AbstractProtocolRouterServer {

	protected int verticleInstances = 1;
	protected FeatureRouter featureRouter;
    /**
     * Resolved when each instance is built, from the shared ClipConfig settings under the
     * eventbusProtocolRouterServer key.
     */
    protected String protocolRouterAddress = ClipVerticle.getLocalEventBusAddress(new JsonObject(ClipConfig.getInstance()), "eventbusProtocolRouterServer");
	protected String routerName;

	protected AbstractProtocolRouterServer(String routerName) {
		this.routerName = routerName;
	}

	protected AbstractProtocolRouterServer(String routerName, FeatureRouter featureRouter) {
		this(routerName);
		this.featureRouter = featureRouter;
	}

	protected AbstractProtocolRouterServer(String routerName, FeatureRouter featureRouter, int verticleInstances) {
		this(routerName, featureRouter);
		this.verticleInstances = verticleInstances;
	}

	protected final int getVerticleInstances() {
		return verticleInstances;
	}

	/**
	 * Needs featureRouter to be set by one of the constructors that take it; the name-only
	 * constructor leaves it null.
	 */
	public final void startRouterServer() {
		featureRouter.route(protocolRouterAddress, routerName);
	}

	/**
	 * Same start, with completion reported to resultHandler.
	 */
	public final void startRouterServer(Handler<AsyncResult<Void>> resultHandler) {
		featureRouter.route(protocolRouterAddress, routerName, resultHandler);
	}
	
	public abstract <T> void registerMatchHandler(String method, String path, IMessageParser<T> parser, String eventBusAddr);
	public abstract <T> void registerMatchRegExHandler(String method, String pathRegEx, IMessageParser<T> parser, String eventBusAddr);
	public abstract <T> void registerMatchHandler(String method, String path, IMessageParser<T> parser, BiConsumer<T, Handler<AsyncResult<Object>>> receiveHandler);
	public abstract <T> void registerMatchRegExHandler(String method, String pathRegEx, IMessageParser<T> parser, BiConsumer<T, Handler<AsyncResult<Object>>> receiveHandler);
	
}
