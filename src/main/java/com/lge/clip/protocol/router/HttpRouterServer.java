package com.lge.clip.protocol.router;

import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * Holds the HTTP options and route configs for one router name. HttpRouterServerVerticle reads
 * them in start, so routes registered after deployment are not added.
 */
public class HttpRouterServer extends AbstractProtocolRouterServer {

	private HttpServerOptions httpOptions = new HttpServerOptions();
	/**
	 * Stays null until setLogger; the verticle then falls back to DefaultProtocolLogger.
	 */
	private IProtocolLogger logger = null;
	private JsonObject httpResponseHeaders;
	private ArrayList<HttpRouterConfig> routeConfigs = new ArrayList<>();
	
	public HttpRouterServer(String routerName) {
		super(routerName);
	}
	
	public HttpRouterServer(String routerName, FeatureRouter featureRouter) {
		super(routerName, featureRouter);
	}

	public HttpRouterServer(String routerName, FeatureRouter featureRouter, int verticleInstances) {
		super(routerName, featureRouter, verticleInstances);
	}
	
	public HttpRouterServer setLogger(IProtocolLogger logger) {
		this.logger = logger;
		return this;
	}
	
	public HttpRouterServer setServerOptions(HttpServerOptions options) {
		// The port already set here is written into the caller's options object, which is then
		// copied. Calling setPort afterwards still changes the port.
		this.httpOptions = new HttpServerOptions(options.setPort(this.httpOptions.getPort()));
		return this;
	}
	
	public HttpRouterServer setServerResponseHeaders(JsonObject responseHeaders) {
		// Copied, so later changes to the caller's object do not reach responses.
		this.httpResponseHeaders = responseHeaders.copy();
		return this;
	}
	
	public HttpRouterServer setPort(int port) {
		this.httpOptions.setPort(port);
		return this;
	}

	public ArrayList<HttpRouterConfig> getAllRouterConfigs() {
		// Returns the live list rather than a copy, so entries added through it become routes as
		// well.
		return this.routeConfigs;
	}
	
	public HttpServerOptions getServerOptions() {
		// Returns a copy, so callers cannot change the stored options.
		return new HttpServerOptions(this.httpOptions);
	}
	
	public IProtocolLogger getProtocolLogger() {
		return this.logger;
	}
	
	public JsonObject getResponseHeaders() {
		return this.httpResponseHeaders == null ? null : this.httpResponseHeaders.copy();
	}
	
	/**
     * Register sync http router config.
     *
     * @param method   the http method
     * @param path     the route path
     * @param parser   the message parser
     * @param eventBusAddr the eventbus address
     */
    public <T> void registerMatchHandler(String method, String path, IMessageParser<T> parser, String eventBusAddr) {
    		// Routes are kept in call order, and the verticle adds them to its Router in that
    		// order.
    		this.routeConfigs.add(new HttpRouterConfig(method,path,eventBusAddr,parser));
    }

    /**
     * Register sync http router config.
     *
     * @param method   the http method
     * @param pathRegEx the route path by regular expressions 
     * @param parser   the message parser
     * @param eventBusAddr the eventbus address
     */
    public <T> void registerMatchRegExHandler(String method, String pathRegEx, IMessageParser<T> parser, String eventBusAddr) {
    		this.routeConfigs.add(new HttpRouterConfig(method,pathRegEx,eventBusAddr,true,parser));
    	}
    
    /**
     * Register sync http router config.
     *
     * @param method   the http method
     * @param path     the route path
     * @param parser   the message parser
     * @param receiveHandler the receive handler
     */
    public <T> void registerMatchHandler(String method, String path, IMessageParser<T> parser, BiConsumer<T, Handler<AsyncResult<Object>>> receiveHandler) {
    		this.routeConfigs.add(new HttpRouterConfig(method,path,receiveHandler, parser));
    }

    /**
     * Register sync http router config.
     *
     * @param method   the http method
     * @param pathRegEx the route path by regular expressions 
     * @param parser   the message parser
     * @param receiveHandler the receive handler
     */
    public <T> void registerMatchRegExHandler(String method, String pathRegEx, IMessageParser<T> parser, BiConsumer<T, Handler<AsyncResult<Object>>> receiveHandler) {
    		this.routeConfigs.add(new HttpRouterConfig(method,pathRegEx,receiveHandler,true, parser));
    }

}
