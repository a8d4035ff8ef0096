/*
 * Runs an HTTP server for management and test endpoints. start reads the timeout, response-delay
 * and chunking settings from config and registers one shared handler for five path prefixes. It
 * also adds a catch-all route that fails the request, so the failure handler answers 404. The
 * shared handler waits for the whole body, takes the first path segment as the command and issues
 * a fresh transaction id. serverStartCheck and testPeer answer directly, while the three test
 * commands parse the body as JSON and pass it through featureRouter to a local event-bus address,
 * mapping success to 200 and failure to 500 with the error text.
 */
package com.lge.clip;

import com.lge.clip.util.SecureRandomGenerator;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class ManagementRouterVerticle extends ClipVerticle {
    private static final String URL_PATH_SERVER_START_CHECK = "serverStartCheck";
    private static final String URL_PATH_API_TEST = "apiTest";
    private static final String URL_PATH_HTTP_API_TEST = "httpApiTest";
    private static final String URL_PATH_PERF_TEST_PEER = "testPeer";
    private static final String URL_PATH_APP_TEST = "appTest";
    private static final String HTTP_PARAM_SOURCE_NAME = "sourceName";

    /**
     * These are keys of this verticle's own config. port, responseDelayMs and httpChunked must be
     * present, because start unboxes their values and a missing key throws NullPointerException.
     */
    private static final String CONF_RESPONSE_DELAY = "responseDelayMs";
    private static final String CONF_HTTP_RESPONSE_HEADERS = "httpResponseHeaders";
    private static final String CONF_HTTP_CHUNKED = "httpChunked";
    private static final String CONF_PORT = "port";

    private static final String SEP_URL_PATH = "/";

    /*
     * Vertx Object
     */
    private Router router = Router.router(vertx);

    /*
     * Local Conf
     */
    private long eventBusTimeoutMs = 0;
    /**
     * Milliseconds the testPeer command waits before answering; set once in start.
     */
    private long responseDelay = 0;
    /**
     * Chunking flag for testPeer replies, copied from httpChunked in start. The start-check and
     * routed replies instead read httpChunked from config again on each request.
     */
    private boolean isChunked = false;

    /*
     * HTTP Method Callback function
     */
    Handler<RoutingContext> requestHandler = new Handler<RoutingContext>() {
        @Override
        public void handle(RoutingContext routingContext) {
            final HttpServerRequest request = routingContext.request();
            // Stream errors on the request are only logged; no response is written here.
            request.exceptionHandler(throwable -> {
                logger.error(ClipExceptionUtil.getMessageAndStackTrace(throwable));
            });

            // Everything below runs only once the full body has arrived, so the test commands can
            // parse it whole.
            request.bodyHandler(bodyBuffer -> {
                final HttpServerResponse response = request.response();
                // The path starts with a slash, so splitting on / leaves an empty first element
                // and index 1 is the first segment: /apiTest/run gives ["", "apiTest", "run"] and
                // the command apiTest.
                final String[] pathArray = request.path().split(SEP_URL_PATH);
                final String command = pathArray[1];
                final JsonObject reqJson = new JsonObject();
                String eventbusAddress = null;
                // A new transaction id is made for each request and goes into reqJson and the log
                // lines. The three test commands send the parsed body instead of reqJson, so the
                // id is not in their event-bus message.
                final String txId = SecureRandomGenerator.nextTxId();

                reqJson.put(InternalConstants.JSON_TRANSACTION_ID, txId);

                ////////URL Pattern matching/////////
                switch (command) {
                    // Answers 200 with {"success":true} without touching the event bus.
                    case URL_PATH_SERVER_START_CHECK: {
                        response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_SUCCESS);
                        response.setChunked(config.getBoolean(CONF_HTTP_CHUNKED));
                        final JsonObject respJson = new JsonObject().put(InternalConstants.JSON_SUCCESS, true);
                        response.end(respJson.toString());
                        return;
                    }
                    case URL_PATH_PERF_TEST_PEER: {
                        // Only delays above 1 ms use a timer, so a delay of 0 or 1 answers at
                        // once. With responseDelayMs 50, the empty 200 is sent 50 ms after the
                        // body arrived.
                        if (responseDelay > 1) {
                            vertx.setTimer(responseDelay, timerId -> {
                                response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_SUCCESS).setChunked(isChunked).end();
                            });
                        }
                        else
                            response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_SUCCESS).setChunked(isChunked).end();
                        return;
                    }
                    case URL_PATH_API_TEST: {
                        eventbusAddress = getLocalEventBusAddress("eventbusApiTest");
                        // The body is parsed as a JSON object. A body that is not JSON is answered
                        // with an error and nothing is routed.
                        final JsonObject testReq = parseTestRequest(bodyBuffer, response, txId);
                        if (testReq == null) {
                            return;
                        }
                        // No DeliveryOptions are passed here, so eventbusTimeoutMs does not apply
                        // to this call; on success the 200 has an empty body.
                        featureRouter.route(eventbusAddress, testReq, result -> {
                            if (result.succeeded()) {
                                response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_SUCCESS);
                                response.end();
                                logger.info("responsed http message: success" + ", txId:" + txId);
                            } else {
                                String errorMsg = result.cause().toString();
                                response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR);
                                response.end(errorMsg);
                                logger.error("response http message:" + errorMsg + ", txId:" + txId);
                            }
                        });
                        return;
                    }
                    case URL_PATH_HTTP_API_TEST: {
                        eventbusAddress = getLocalEventBusAddress("eventbusHttpApiTest");
                        final JsonObject testReq = parseTestRequest(bodyBuffer, response, txId);
                        if (testReq == null) {
                            return;
                        }
                        featureRouter.route(eventbusAddress,
                                testReq,
                                result -> {
                                    if (result.succeeded()) {
                                        // Same flow as apiTest, except that success is logged at
                                        // trace level rather than info.
                                        response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_SUCCESS).end();
                                        logger.trace("responsed http message: success" + ", txId:" + txId);
                                    } else {
                                        String errorMsg = result.cause().toString();
                                        response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR);
                                        response.end(errorMsg);
                                        logger.error("response http message:" + errorMsg + ", txId:" + txId);
                                    }
                                });
                        return;
                    }
                    case URL_PATH_APP_TEST: {
                        eventbusAddress = getLocalEventBusAddress("eventbusAppTest");
                        final JsonObject testReq = parseTestRequest(bodyBuffer, response, txId);
                        if (testReq == null) {
                            return;
                        }
                        featureRouter.route(eventbusAddress,
                                testReq,
                                result -> {
                                    if (result.succeeded()) {
                                        response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_SUCCESS).end();
                                        logger.trace("responsed http message: success" + ", txId:" + txId);
                                    } else {
                                        String errorMsg = result.cause().toString();
                                        response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR);
                                        response.end(errorMsg);
                                        logger.error("response http message:" + errorMsg + ", txId:" + txId);
                                    }
                                });
                        return;
                    }
                }

                ////////Invalid address exception handling/////////
                if (eventbusAddress == null) {
                    final String errorMsg = Error.STR_UNKNOWN_URL_PATH + request.path();
                    respondHttpErrorAndLog(request, errorMsg);
                }

                ////////eventbus routing/////////
                featureRouter.route(eventbusAddress,
                        reqJson,
                        new DeliveryOptions().setSendTimeout(eventBusTimeoutMs),
                        result -> {
                            if (result.succeeded()) {
                                // Each configured header value is cast to String, so
                                // httpResponseHeaders must hold only string values.
                                if (config.containsKey(CONF_HTTP_RESPONSE_HEADERS)) {
                                    final JsonObject headers = config.getJsonObject(CONF_HTTP_RESPONSE_HEADERS);
                                    headers.getMap().forEach((key, value) -> {
                                        response.putHeader(key, (String) value);
                                    });
                                }
                                response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_SUCCESS);
                                response.setChunked(config.getBoolean(CONF_HTTP_CHUNKED));
                                // The reply body is cast to JsonObject and sent as its JSON text.
                                final JsonObject respJson = (JsonObject) result.result();
                                response.end(respJson.toString());
                                logger.info("responsed http message:" + respJson.toString() + ", txId:" + txId);
                            } else {
                                String errorMsg = result.cause().getMessage();
                                // A ReplyException with no message is reported as a missing
                                // service. One with a message gets the timeout appended; with
                                // eventbusTimeoutMs 3000 the text ends in ", " + STR_TIMEOUT_MS +
                                // 3000. Any other failure also has its stack trace logged.
                                if (result.cause().getClass().equals(ReplyException.class)) {
                                    if (errorMsg == null)
                                        errorMsg = Error.STR_CANNOT_FIND_SERVICE;
                                    else
                                        errorMsg += ", " + Error.STR_TIMEOUT_MS + eventBusTimeoutMs;
                                } else {
                                    logger.error(ClipExceptionUtil.getMessageAndStackTrace(result.cause()));
                                }
                                respondHttpErrorAndLog(request, errorMsg, txId);
                            }
                        });
            });

        }
    };

    /**
     * Parses a test request body. A body that is not a JSON object is answered with an internal
     * server error, and null is returned.
     */
    private JsonObject parseTestRequest(Buffer bodyBuffer, HttpServerResponse response, String txId) {
        try {
            return new JsonObject(bodyBuffer);
        } catch (DecodeException e) {
            response.setStatusCode(InternalConstants.HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR).end(e.toString());
            logger.error("response http message:" + e + ", txId:" + txId);
            return null;
        }
    }

    /*
     * Implements
     */
    @Override
    public void start() {
        super.start();
        // eventbusTimeoutMs is optional; when it is absent, the send timeout stays 0.
        if (config.getLong("eventbusTimeoutMs") != null)
            eventBusTimeoutMs = config.getLong("eventbusTimeoutMs");

        responseDelay = config.getLong(CONF_RESPONSE_DELAY);
        isChunked = config.getBoolean(CONF_HTTP_CHUNKED);

        // All five prefixes share requestHandler, which re-derives the command from the path, so a
        // prefix added here also needs a case in that handler's switch.
        router.route(SEP_URL_PATH + URL_PATH_SERVER_START_CHECK + "/*").handler(requestHandler);
        router.route(SEP_URL_PATH + URL_PATH_API_TEST + "/*").handler(requestHandler);
        router.route(SEP_URL_PATH + URL_PATH_HTTP_API_TEST + "/*").handler(requestHandler);
        router.route(SEP_URL_PATH + URL_PATH_PERF_TEST_PEER + "/*").handler(requestHandler);
        router.route(SEP_URL_PATH + URL_PATH_APP_TEST + "/*").handler(requestHandler);

        // Any route that fails, including the catch-all below, is answered 404 in plain text, with
        // the requested URI appended to the message and to the warning log.
        router.route().failureHandler(routingContext -> {
            routingContext.response().setStatusCode(InternalConstants.HTTP_STATUS_CODE_NOT_FOUND);
            routingContext.response().putHeader(InternalConstants.HTTP_HEADER_CONTENT_TYPE,
                InternalConstants.MIME_TEXT_PLAIN);
            routingContext.response().end(Error.STR_CANNOT_MATCH_URI + routingContext.request().uri());
            logger.warn(Error.STR_CANNOT_MATCH_URI + routingContext.request().uri());
        });

        // This route is registered after the prefix routes, and requestHandler never calls next().
        // Only requests that match no prefix get here, and failing them hands them to the failure
        // handler above.
        router.route().handler(routingContext -> {
            routingContext.fail(new RuntimeException(Error.STR_UNKNOWN_URL_PATH));
        });

        // router::accept passes every incoming request to the router; the port comes from this
        // verticle's config.
        vertx.createHttpServer().requestHandler(router::accept).listen(config.getInteger(CONF_PORT));

    }

    @Override
    public void stop() {
        super.stop();
    }
}
