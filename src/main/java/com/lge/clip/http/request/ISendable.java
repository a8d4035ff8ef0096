/*
 * Defines the transport behind HttpRequestMessage: open with connection options, send a request
 * with or without a result callback, and close. Open and close report completion through an async
 * handler.
 */
package com.lge.clip.http.request;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

public interface ISendable {
    void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, byte[] httpBody, long requestTimeout);
    void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, byte[] httpBody, long requestTimeout, Handler<AsyncResult<HttpRequestResult>> responseHandler);
    void open(HttpRequestConnOptions connOptions, Handler<AsyncResult<Void>> completionHandler);
    void close(Handler<AsyncResult<Void>> completionHandler);
}
