package com.lge.clip.protocol.router;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.function.BiConsumer;

/**
 *
 * HttpRouterConfig by type
 * [method][path] [eventbusAddr / IMessageParser] or
 * [method][path] [eventbusAddr / useRegEx / IMessageParser] or
 * [method][path] [receiveHandler / IMessageParser] or
 * [method][path] [receiveHandler / useRegEx / IMessageParser]
 *
 * @param <T> the type parameter IMessageParser
 */

class HttpRouterConfig<T> {
    /**
     * Either exactly "all" in lowercase, or an HttpMethod name in any case. The verticle
     * upper-cases it for HttpMethod.valueOf, so any other value fails at start.
     */
    String httpMethod;
    /**
     * If this is null and the method is not "all", the verticle registers a route that matches
     * every method and every path.
     */
    String routePath;
    /**
     * Only the constructors that take useRegEx set this; when true, the verticle registers
     * routePath as a regular expression.
     */
    boolean useRegEx = false;
    /**
     * Each constructor sets only one of eventBusAddr and receiveHandler. The verticle forwards to
     * the event bus when eventBusAddr is non-null, and otherwise calls receiveHandler.
     */
    String eventBusAddr;
    BiConsumer<T, Handler<AsyncResult<Object>>> receiveHandler;
    /**
     * May be null; the handler then gets the raw body bytes instead of a parsed object.
     */
    IMessageParser<T> parser;

    /**
     * Instantiates a new Http route config.
     *
     * @param httpMethod  the http method
     * @param routePath   the route path
     * @param eventBusAddr the eventbus address
     * @param parser      the message parser
     */

    public HttpRouterConfig(String httpMethod, String routePath, String eventBusAddr, IMessageParser<T> parser) {
        this.httpMethod = httpMethod;
        this.routePath = routePath;
        this.eventBusAddr = eventBusAddr;
        this.parser = parser;
    }

    /**
     * Instantiates a new Http route config.
     *
     * @param httpMethod   the http method
     * @param routePath    the route path
     * @param receiveHandler the receive handler
     * @param parser       the message parser
     */

    public HttpRouterConfig(String httpMethod, String routePath, BiConsumer<T, Handler<AsyncResult<Object>>> receiveHandler, IMessageParser<T> parser) {
        this.httpMethod = httpMethod;
        this.routePath = routePath;
        this.receiveHandler = receiveHandler;
        this.parser = parser;
    }

    /**
     * Instantiates a new Http route config.
     *
     * @param httpMethod  the http method
     * @param routePath   the route path
     * @param eventBusAddr the eventbus address
     * @param useRegEx    the use regular expression 
     * @param parser      the message parser
     */

    public HttpRouterConfig(String httpMethod, String routePath, String eventBusAddr, boolean useRegEx, IMessageParser<T> parser) {
        this.httpMethod = httpMethod;
        this.routePath = routePath;
        this.eventBusAddr = eventBusAddr;
        this.useRegEx = useRegEx;
        this.parser = parser;
    }

    /**
     * Instantiates a new Http route config.
     *
     * @param httpMethod   the http method
     * @param routePath    the route path
     * @param receiveHandler the receive handler
     * @param useRegEx     the use regular expression 
     * @param parser       the message parser
     */

    public HttpRouterConfig(String httpMethod, String routePath, BiConsumer<T, Handler<AsyncResult<Object>>> receiveHandler, boolean useRegEx, IMessageParser<T> parser) {
        this.httpMethod = httpMethod;
        this.routePath = routePath;
        this.receiveHandler = receiveHandler;
        this.useRegEx = useRegEx;
        this.parser = parser;
    }

    /**
     * Gets http method.
     *
     * @return the http method
     */

    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * Gets route path.
     *
     * @return the route path
     */

    public String getRoutePath() {
        return routePath;
    }

    /**
     * Gets eventbus address.
     *
     * @return the eventbus address
     */

    public String getEventBusAddr() {
        return eventBusAddr;
    }

    /**
     * Gets use regular expressions.
     *
     * @return the use regular expressions
     */
    
    public boolean isUseRegEx() {
        return useRegEx;
    }

    /**
     * Gets receive handler.
     *
     * @return the receive handler
     */

    public BiConsumer<T, Handler<AsyncResult<Object>>> getReceiveHandler() {
        return receiveHandler;
    }

    /**
     * Gets message parser.
     *
     * @return the parser
     */

    public IMessageParser<T> getParser() {
        return parser;
    }

}
