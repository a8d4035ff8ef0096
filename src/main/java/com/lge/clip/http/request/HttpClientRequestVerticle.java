/*
 * Event-bus front end for outgoing HTTP calls, listening on three addresses: open builds an HTTP
 * client from connection options and replies with the client object itself, request sends one HTTP
 * request on the client carried in the message and replies with the result, and close shuts a
 * client down. A caller is expected to open first, pass the returned client in every request, then
 * close it. Replies cross the bus through the codecs registered in start, so those must be in
 * place before any message arrives. A static counter tracks how many requests are awaiting a
 * reply.
 */
package com.lge.clip.http.request;

import ch.qos.logback.core.CoreConstants;

import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.ClipVerticle;
import com.lge.clip.InternalConstants;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.impl.HttpClientImpl;
import io.vertx.core.net.JksOptions;

import java.io.File;
import java.util.Map;
import java.util.Objects;

public class HttpClientRequestVerticle extends ClipVerticle {
  public static final String CONF_EVENTBUS_HTTP_REQUEST = "eventbusHttpRequest";
  public static final String CONF_EVENTBUS_HTTP_OPEN = "eventbusHttpOpen";
  public static final String CONF_EVENTBUS_HTTP_CLOSE = "eventbusHttpClose";
  /**
   * Shared by every instance of this verticle; raised when a request message arrives and lowered
   * when its reply is produced.
   */
  private static int sRequestsInProgress;

  Handler<Message<HttpRequestConnOptions>> openHttpHandler =
      new Handler<Message<HttpRequestConnOptions>>() {
        @Override
        public void handle(Message<HttpRequestConnOptions> message) {
          HttpRequestConnOptions connOpts = message.body();

          HttpClient httpClient = initialHttpClient(connOpts);
          logger.trace("new httpClient: {}, opts: {}", httpClient.hashCode(), connOpts);
          // The reply body is the client object; it relies on the HttpClientImpl default codec,
          // which passes the instance through untouched.
          message.reply(httpClient);
        }
      };

  Handler<Message<HttpClient>> closeHttpHandler = new Handler<Message<HttpClient>>() {
    @Override
    public void handle(Message<HttpClient> message) {
      HttpClient httpClient = message.body();

      // A sender that never opened a client sends null, and there is nothing to close.
      if (Objects.nonNull(httpClient)) {
        logger.trace("delete httpClient: {}", httpClient.hashCode());
        httpClient.close();
      }
      // Always replies, even with no client, so the sender's completion handler runs.
      message.reply(null);
    }
  };

  Handler<Message<HttpRequestEventbusParam>> sendHttpRequestHandler =
      new Handler<Message<HttpRequestEventbusParam>>() {
        @Override
        public void handle(Message<HttpRequestEventbusParam> message) {
          HttpRequestEventbusParam ebParam = message.body();
          HttpRequestParam param = ebParam.getReqParam();
          // Paired with the pre-decrement inside the reply log call below; that log argument is
          // the only place the count goes down, so it must stay if the logging changes.
          sRequestsInProgress++;
          logger.trace("got req txId: {}", ebParam.getTxId());
          final HttpClient httpClient = param.getClient();

          sendMessage(httpClient, param, ebParam.getTxId(), respResult -> {
            logger.trace("reply txId: {}, isOK: {}, inProgress: {}", ebParam.getTxId(),
                respResult.succeeded(), --sRequestsInProgress);
            if (respResult.succeeded()) {
              message.reply(respResult.result());
            } else {
              // Transport errors become a failure code, e.g. a TimeoutException gives 401 and an
              // IOException 400; non-success HTTP statuses are not failures here, they arrive as a
              // succeeded result.
              message.fail(HttpRequestErrorCode.getErrorCode(respResult.cause()), "txId: "
                  + ebParam.getTxId() + ", httpClient: " + httpClient.hashCode() + ", uri: "
                  + param.uri + ", " + respResult.cause().toString());
            }
          });
        }
      };

  @Override
  public void start() {
    super.start();
    // Only the start instance registers codecs, because the event bus is shared and registering a
    // second default codec for the same class is rejected.
    if (instanceId == START_INSTANCE_ID) {
      eventBus.registerDefaultCodec(HttpRequestEventbusParam.class, new HttpRequestEventbusParamCodec());
      eventBus.registerDefaultCodec(HttpRequestParam.class, new HttpRequestParamCodec());
      eventBus.registerDefaultCodec(HttpRequestResult.class, new HttpRequestResultCodec());
      // Default codecs are looked up by the body's concrete class, so the implementation class is
      // registered rather than the HttpClient interface.
      eventBus.registerDefaultCodec(HttpClientImpl.class, new HttpClientCodec());
      eventBus.registerDefaultCodec(HttpRequestConnOptions.class, new HttpRequestConnOptionsCodec());
    }

    registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_HTTP_REQUEST),
        sendHttpRequestHandler);
    registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_HTTP_OPEN), openHttpHandler);
    registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_HTTP_CLOSE), closeHttpHandler);
  }

  private HttpClient initialHttpClient(final HttpRequestConnOptions reqConnOpts) {
    String host = reqConnOpts.getHost();
    int port = reqConnOpts.getPort();
    HttpClientOptions httpClientOptions = new HttpClientOptions();
    httpClientOptions.setDefaultHost(host).setDefaultPort(port);
    setConnectionConfig(httpClientOptions, reqConnOpts);
    return vertx.createHttpClient(httpClientOptions);
  }

  /**
   * SSL and SNI are switched on only when useSsl is set, so useSni alone has no effect; the
   * keystore is applied whenever SSL properties exist, regardless of useSsl.
   */
  private void setConnectionConfig(HttpClientOptions httpClientOptions,
      HttpRequestConnOptions reqConnOpts) {
    boolean useSsl = reqConnOpts.isUseSsl();
    boolean useSni = reqConnOpts.isUseSni();
    SslProperties properties = reqConnOpts.getSslProperties();

    if (useSsl) {
      httpClientOptions.setSsl(useSsl).setForceSni(useSni);
    }
    if (Objects.nonNull(properties)) {
      File file = new File(properties.getCertificatePath());
      httpClientOptions.setKeyStoreOptions(
          new JksOptions().setPath(file.getAbsolutePath()).setPassword(properties.getPassword()));
    }
    httpClientOptions.setKeepAlive(reqConnOpts.isUseKeepAlive())
        .setPipelining(reqConnOpts.isUsePipeLine())
        .setMaxPoolSize(reqConnOpts.getMaxPoolSize())
        .setPipeliningLimit(reqConnOpts.getPipelineLimit());
    // The default option value 0 leaves idle connections open indefinitely.
    httpClientOptions.setIdleTimeout(reqConnOpts.getIdleTimeout());
  }

  /**
   * Completes the handler exactly once per path: a succeeded future carrying the status, headers
   * and body once the whole response body is read, or a failed future on a request exception or a
   * null header value.
   */
  private void sendMessage(final HttpClient httpClient, final HttpRequestParam param, long txId,
      final Handler<AsyncResult<HttpRequestResult>> handler) {
    HttpMethod httpMethod = param.getHttpMethod();
    String uri = param.getUri();
    MultiMap headers = param.getHttpHeader();
    byte[] reqBody = param.getHttpBody();

    HttpClientRequest httpRequest = httpClient.request(httpMethod, uri, response -> {
      if (logger.isDebugEnabled()) {
        logger.debug(uri + " reply statusCode: " + response.statusCode());
      }

      response.bodyHandler(body -> {
        HttpRequestResult result;
        // Any status other than the success constant still yields a succeeded future, but with the
        // success flag false and the body text as the error message.
        if (response.statusCode() != InternalConstants.HTTP_STATUS_CODE_SUCCESS) {
          String errMsg = "client response error: \n" + body.toString();
          result = new HttpRequestResult(false, response.statusCode(), response.headers(),
              body.getBytes(), errMsg);
          logger.error(errMsg);
        } else {
          result = new HttpRequestResult(true, response.statusCode(), response.headers(),
              body.getBytes());
        }
        handler.handle(Future.succeededFuture(result));
      });
    });

    httpRequest.setTimeout(param.getRequestTimeout());
    // exception handler
    httpRequest.exceptionHandler(throwable -> {
      logger.error(
          "httpClient: " + httpClient.hashCode() + ", uri: " + param.uri + CoreConstants.LINE_SEPARATOR
              + ClipExceptionUtil.getMessageAndStackTrace(throwable));
      if (Objects.nonNull(handler)) {
        handler.handle(Future.failedFuture(throwable));
      }
    });

    if (Objects.nonNull(headers)) {
      for (Map.Entry<String, String> entry : headers.entries()) {
        String k = entry.getKey();
        String v = entry.getValue();
        if (Objects.isNull(v)) {
          handler.handle(Future.failedFuture(
              new IllegalArgumentException("HttpHeader, " + k + " field has null value")));
          // Returning here skips end(), so the request is never sent and only the failure reaches
          // the caller.
          return;
        }
        httpRequest.putHeader(k, v);
      }
    }

    logger.trace("Sending http request, txId: {}, httpClient: {}, uri: {}", txId,
        httpClient.hashCode(), uri);
    // A null body ends the request with no payload; otherwise the bytes are wrapped in a Buffer
    // and written with end().
    if (Objects.isNull(reqBody)) {
      httpRequest.end();
    } else {
      logger.trace("body for {},\n ByteArr : {},\n String : {}", uri, reqBody, new String(reqBody));
      Buffer byteBuffer = Buffer.buffer(reqBody);
      httpRequest.end(byteBuffer);
    }
  }
}
