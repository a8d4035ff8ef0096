/*
 * Runs one HTTP server for the HttpRouterServer registered under the configured routerName, builds
 * a Vert.x Web Router from its route configs and listens with its options. For each matched
 * request, the verticle logs the body with a fresh message id and parses it, or passes raw bytes
 * when no parser is set. A waterfall then hands the message to the feature router for an event-bus
 * address, or to a registered handler. sendResponseResult turns the outcome into the HTTP reply,
 * and unmatched URLs get a 404 from a catch-all route.
 */
package com.lge.clip.protocol.router;

import com.lge.clip.ClipVerticle;
import com.lge.clip.InternalConstants;
import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.MessageId;
import com.lge.clip.vertxAsync.Async;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Objects;
import java.util.function.BiConsumer;

public class HttpRouterServerVerticle extends ClipVerticle {
	/**
	 * Five seconds by default; start replaces it when the config has eventbusTimeoutMs.
	 */
	protected long eventBusTimeout = 5000L;
	HttpRouterServer routerServer; 
	IProtocolLogger protocolLogger;
	private HttpServer server;
	private String routerName;
	private Router router;

	@Override
	public void start() {
		super.start();

		this.routerName = config.getString("routerName");
		if (this.config.containsKey("eventbusTimeoutMs")) {
			this.eventBusTimeout = this.config.getLong("eventbusTimeoutMs");
		}
		logger = LoggerFactory.getLogger(getClass().getName() + " - {" + this.routerName + "}");
		this.featureRouter = new FeatureRouter(eventBus, this.getCommonConfig(), this.logger);
		// The cast requires that the factory holds an HttpRouterServer under this name; any other
		// type throws ClassCastException here.
		routerServer = (HttpRouterServer) ProtocolRouterServerFactory.getInstance().getRouterByName(this.routerName);
		if(Objects.nonNull(routerServer.getProtocolLogger())) {
			protocolLogger = routerServer.getProtocolLogger();
		}else {
			// Without a custom protocol logger, requests are logged through this verticle's
			// router-specific logger.
			protocolLogger = new DefaultProtocolLogger(logger.getDelegate());
		}
		server = vertx.createHttpServer(routerServer.getServerOptions());
		router = Router.router(vertx);

		//Web Server가 정의하지 않은 URL로 접근하면 404 에러 전송
		router.route().last().handler(routingContext -> {
			HttpServerRequest request = routingContext.request();
			HttpServerResponse response = routingContext.response();
			String messageId = MessageId.generate();
			// The body is logged once it has fully arrived, which is after the 404 below has
			// already been sent.
			request.bodyHandler(new Handler<Buffer>() {
				@Override
				public void handle(Buffer bodyBuffer) {
					protocolLogger.writeLog(request.method().toString(), request.uri(),new String(bodyBuffer.getBytes()), messageId);
				}
			});

			response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_NOT_FOUND);
			response.putHeader("Content-Type", "application/json");

			JsonObject responseJson = new JsonObject();
			responseJson.put("success", false);
			responseJson.put("message", "NOT_FOUND_URL");
			// The message id follows the JSON text, so the body is JSON followed by plain text.
			response.end(responseJson.toString() + "msgId: " + messageId);	
		});

		// A config with an event-bus address is routed through the feature router, otherwise
		// through its receive handler; useRegEx picks regex over exact path matching.
		for(HttpRouterConfig config : routerServer.getAllRouterConfigs()) {
			if (config.isUseRegEx() && Objects.nonNull(config.getEventBusAddr())) {
				addRouteWithRegEx(config.getHttpMethod(),config.getRoutePath(),createRoutingHandler(config.getEventBusAddr(),config.getParser()));
			} else if (config.isUseRegEx()) {
				addRouteWithRegEx(config.getHttpMethod(),config.getRoutePath(),createRoutingHandler(config.getReceiveHandler(),config.getParser()));
			} else if(Objects.nonNull(config.getEventBusAddr())) {
				addRouteWithPath(config.getHttpMethod(),config.getRoutePath(),createRoutingHandler(config.getEventBusAddr(),config.getParser()));
			} else {
				addRouteWithPath(config.getHttpMethod(),config.getRoutePath(),createRoutingHandler(config.getReceiveHandler(),config.getParser()));
			}
		}

		//새로운 HttpServer가 요청을 받으면 정의된 Router에 따라 받은 요청을 핸들링 하도록 함.
		this.server.requestHandler(router::accept).listen();
	}

	/**
	 * Waits for the full body, logs it with a new message id, parses it and passes the message to
	 * receiveHandler, whose result becomes the HTTP response.
	 */
	private <T> Handler<RoutingContext> createRoutingHandler (BiConsumer<Object, Handler<AsyncResult<Object>>> receiveHandler, IMessageParser<T> parser) {
		return new Handler<RoutingContext>() {
			@Override
			public void handle(RoutingContext routingContext) {
				HttpServerRequest request = routingContext.request();
				HttpServerResponse response = routingContext.response();
				request.bodyHandler(buffer -> {
					String responseMsg = new String(buffer.getBytes());
					String messageId = MessageId.generate();
					protocolLogger.writeLog(request.method().toString(), request.uri(), responseMsg, messageId);
					Async
					.waterfall()
					.task(task -> {
						try {
							// With no parser, the raw byte array is passed on as the message.
							Object message = (Objects.nonNull(parser))?parser.parse(buffer.getBytes()):buffer.getBytes();
							task.handle(Future.succeededFuture(message));
						} catch (Exception e) {
							// This text becomes the message of the 500 response that
							// sendResponseResult sends for a failed result.
							task.handle(Future.failedFuture("Fail to parse a message : " + e.getMessage()));
						}
					})
					.task(receiveHandler)
					.run(result -> {
						sendResponseResult(result, response,messageId);
					});
				});
			}
		};
	}

	/**
	 * Same pipeline as the handler variant, except the parsed message is sent through the feature
	 * router to eventBusAddr and its reply is relayed as the result.
	 */
	private <T> Handler<RoutingContext> createRoutingHandler (String eventBusAddr, IMessageParser<T> parser) {
		return new Handler<RoutingContext>() {
			@Override
			public void handle(RoutingContext routingContext) {
				HttpServerRequest request = routingContext.request();
				HttpServerResponse response = routingContext.response();
				request.bodyHandler(buffer -> {
					String responseMsg = new String(buffer.getBytes());
					String messageId = MessageId.generate();
					protocolLogger.writeLog(request.method().toString(), request.uri(), responseMsg, messageId);
					Async
					.waterfall()
					.task(task -> {
						try {
							Object message = (Objects.nonNull(parser))?parser.parse(buffer.getBytes()):buffer.getBytes();
							task.handle(Future.succeededFuture(message));
						} catch (Exception e) {
							task.handle(Future.failedFuture("Fail to parse a message : " + e.getMessage()));
						}
					})
					.task((message, sendFeature) -> {
						featureRouter.route(eventBusAddr, message,result -> sendFeature.handle(result));	
					})
					.run(result -> {
						sendResponseResult(result, response,messageId);
					});
				});
			}
		};
	}
	
	/**
	 * Only the exact lowercase "all" registers for every method. Otherwise a null path registers
	 * for every method and path, and ignores the method. Any other method is upper-cased and must
	 * name an HttpMethod constant, e.g. "post" becomes POST, or valueOf throws.
	 */
	private void addRouteWithPath(String method, String path, Handler<RoutingContext> routeHandler) {
		if (method.equals("all")) {
			router.route(path).handler(routeHandler);
		} else if (Objects.isNull(path)) {
			router.route().handler(routeHandler);
		} else {
			router.route(HttpMethod.valueOf(method.toUpperCase()), path).handler(routeHandler);
		}
	}
	
	/**
	 * Same choices as addRouteWithPath, with regular-expression matching.
	 */
	private void addRouteWithRegEx(String method, String regEx, Handler<RoutingContext> routeHandler) {
		if (method.equals("all")) {
			router.routeWithRegex(regEx).handler(routeHandler);
		} else if (Objects.isNull(regEx)) {
			router.route().handler(routeHandler);
		} else {
			router.routeWithRegex(HttpMethod.valueOf(method.toUpperCase()), regEx).handler(routeHandler);
		}
	}

	/**
	 * Applies any configured extra headers first; a null body ends the response with no content.
	 */
	protected <T> void responseHttpAndLog(HttpServerResponse response, int statusCode, T responseBody, String msgId) {
		setResponseHeader(response);
		response.setStatusCode(statusCode);
		if (Objects.nonNull(responseBody)) {
			response.end(responseBody.toString());
		} else {
			response.end();
		}
		logger.info("response http message: {}, msgId: {}", responseBody, msgId);
	}
	
	protected void setResponseHeader(HttpServerResponse response) {
		// Each call returns a fresh copy of the stored headers. Values are cast to String, so a
		// non-string value throws ClassCastException.
		if (Objects.isNull(routerServer.getResponseHeaders())) {
			return;
		}
		routerServer.getResponseHeaders().getMap().forEach((key, value) -> response.putHeader(key, (String)value));
	}
	
	/**
	 * Does nothing once the response has ended. For example, the JsonObject result
	 * {"httpStatusCode":201,"id":7} is sent as status 201 with body {"id":7}. It must carry an
	 * integer httpStatusCode, or unboxing throws. The field is removed from the result object
	 * itself, and any other successful result is sent with the success status using its toString.
	 */
	public <T> void sendResponseResult(AsyncResult<T> result, HttpServerResponse response, String msgId) {
		if(!response.ended()) {
			if(result.failed()) {
				JsonObject responseJson = new JsonObject();
				responseJson.put("success", false);
				responseJson.put("message", result.cause().getMessage());
				responseHttpAndLog(response,InternalConstants.HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR,responseJson, msgId);
				return;
			}
			if(result.result() instanceof JsonObject) {
				JsonObject responseJson = (JsonObject)result.result();
				int statusCode = responseJson.getInteger("httpStatusCode");
				responseJson.remove("httpStatusCode");
				responseHttpAndLog(response,statusCode,responseJson, msgId);
			} else {
				responseHttpAndLog(response,InternalConstants.HTTP_STATUS_CODE_SUCCESS,result.result(), msgId);
			}
		}
	}
	
	@Override
	public void stop() {
		// The HTTP server is closed after the base verticle's stop runs.
		super.stop();
		server.close();
	}
}
