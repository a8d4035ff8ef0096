/*
 * Event-bus codec that hands the same HTTP client instance from sender to receiver, so a client
 * created in one verticle can be used from another in the same process. Encoding and decoding both
 * throw, so it only serves local delivery, where transform returns the object unchanged.
 */
package com.lge.clip.http.request;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.http.impl.HttpClientImpl;

public class HttpClientCodec implements MessageCodec<HttpClientImpl, HttpClientImpl> {

  public HttpClientCodec() {
  }

  @Override
  public void encodeToWire(Buffer buffer, HttpClientImpl param) {
    throw new IllegalStateException();
  }

  @Override
  public HttpClientImpl decodeFromWire(int position, Buffer buffer) {
    throw new IllegalStateException();
  }

  @Override
  public HttpClientImpl transform(HttpClientImpl httpClient) {
    return httpClient;
  }

  @Override
  public String name() {
    return getClass().getSimpleName();
  }

  @Override
  public byte systemCodecID() {
    // -1 is the Vert.x marker for a user-defined codec rather than a built-in one.
    return -1;
  }
}
