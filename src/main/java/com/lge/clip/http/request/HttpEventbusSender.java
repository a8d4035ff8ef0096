/*
 * Client-side handle that turns send, open and close calls into messages to the request verticle's
 * local event-bus addresses through a FeatureRouter. open stores the client returned by the
 * verticle, each send attaches that client to its request, and close hands it back to be shut
 * down. Replies are converted into AsyncResult values for the caller's handlers.
 */
package com.lge.clip.http.request;

import com.lge.clip.ClipConfig;
import com.lge.clip.ClipVerticle;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public class HttpEventbusSender implements ISendable {
  /**
   * Added to each request timeout for the bus send timeout, e.g. 5000 ms becomes 15000 ms, so the
   * HTTP timeout inside the verticle normally fires before the bus gives up.
   */
  private static final int sRequestTimeoutMargin = 10000;
  static final JsonObject commonConfig = new JsonObject(ClipConfig.getInstance());

  private HttpClient client;

  FeatureRouter featureRouter;
  /**
   * Static but reassigned by every constructor, so all instances log through the logger created
   * last.
   */
  static Logger sLogger;

  /**
   * Set under the instance lock in close so a second close is detected even across threads.
   */
  private volatile boolean closed;

  public HttpEventbusSender(final Vertx vertx) {
    sLogger = LoggerFactory.getLogger(this.getClass());
    featureRouter = new FeatureRouter(vertx.eventBus(), commonConfig, sLogger);
  }

  @Override
  public void send(String requestAddress, HttpMethod requestMethod, MultiMap header, byte[] body,
      long requestTimeout, Handler<AsyncResult<HttpRequestResult>> responseHandler) {
    HttpRequestParam sendParam = new HttpRequestParam();
    sendParam.setUri(requestAddress);
    sendParam.setHttpMethod(requestMethod);
    sendParam.setHttpHeader(header);
    sendParam.setHttpBody(body);
    sendParam.setRequestTimeout(requestTimeout);

    sendImpl(sendParam, responseHandler);
  }

  private void sendImpl(HttpRequestParam reqParam,
      Handler<AsyncResult<HttpRequestResult>> responseHandler) {
    // The client is whatever open stored; before open completes it is still null.
    reqParam.setClient(client);
    HttpRequestEventbusParam eventArgs = new HttpRequestEventbusParam(reqParam);

    featureRouter.route(
        ClipVerticle.getLocalEventBusAddress(commonConfig,
            HttpClientRequestVerticle.CONF_EVENTBUS_HTTP_REQUEST),
        eventArgs,
        new DeliveryOptions().setSendTimeout(reqParam.getRequestTimeout() + sRequestTimeoutMargin),
        reply -> {
          sLogger.debug("resp txId : {}, isOK: {}, elapsed: {}", eventArgs.getTxId(),
              reply.succeeded(), System.currentTimeMillis() - eventArgs.getStartTime());
          if (reply.failed()) {
            responseHandler.handle(Future.failedFuture(reply.cause()));
          } else {
            responseHandler.handle(Future.succeededFuture((HttpRequestResult) reply.result()));
          }
        });
  }

  @Override
  public void send(String requestAddress, HttpMethod requestMethod, MultiMap header, byte[] body,
      long requestTimeout) {
    // Fire-and-forget form: the reply, success or failure, is discarded.
    send(requestAddress, requestMethod, header, body, requestTimeout,
        result -> {
        });
  }

  @Override
  public void open(final HttpRequestConnOptions connOptions,
      final Handler<AsyncResult<Void>> responseHandler) {
    featureRouter.route(
        ClipVerticle.getLocalEventBusAddress(commonConfig,
            HttpClientRequestVerticle.CONF_EVENTBUS_HTTP_OPEN),
        connOptions, reply -> {
          if (reply.failed()) {
            responseHandler.handle(Future.failedFuture(reply.cause()));
          } else {
            this.client = (HttpClient) reply.result();
            responseHandler.handle(Future.succeededFuture());
          }
        });

  }

  @Override
  public void close(final Handler<AsyncResult<Void>> completionHandler) {
    synchronized (this) {
      if (closed) {
        // A second close throws instead of sending another close message.
        throw new IllegalStateException("Client is closed");
      }
      closed = true;
    }
    featureRouter.route(
        ClipVerticle.getLocalEventBusAddress(commonConfig,
            HttpClientRequestVerticle.CONF_EVENTBUS_HTTP_CLOSE), client,
        reply -> {
          // Reports success whatever the close reply was, failure included.
          completionHandler.handle(Future.succeededFuture());
        });
  }
}
