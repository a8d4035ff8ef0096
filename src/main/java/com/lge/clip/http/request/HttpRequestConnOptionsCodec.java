/*
 * Event-bus codec for connection options, written on the wire as a 4-byte length followed by a
 * JSON text of all settings. Local sends skip encoding and hand over the same object through
 * transform.
 */
package com.lge.clip.http.request;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class HttpRequestConnOptionsCodec
    implements MessageCodec<HttpRequestConnOptions, HttpRequestConnOptions> {
  @Override
  public void encodeToWire(Buffer buffer, HttpRequestConnOptions param) {
    JsonObject jsonToEncode = new JsonObject();

    jsonToEncode.put(HttpRequestConstants.HTTP_URI, param.getUri());
    // The JSON key names are the HttpRequestConstants values; pipeLineLimit keeps its
    // capital L.
    jsonToEncode.put(HttpRequestConstants.HTTP_HOST, param.getHost());

    jsonToEncode.put(HttpRequestConstants.HTTP_PORT, param.getPort());

    jsonToEncode.put(HttpRequestConstants.HTTP_USE_SNI, param.isUseSni());
    jsonToEncode.put(HttpRequestConstants.HTTP_USE_SSL, param.isUseSsl());
    jsonToEncode.put(HttpRequestConstants.HTTP_IDLE_TIMEOUT, param.getIdleTimeout());
    jsonToEncode.put(HttpRequestConstants.HTTP_USE_KEEPALIVE, param.isUseKeepAlive());
    jsonToEncode.put(HttpRequestConstants.HTTP_USE_PIPELINE, param.isUsePipeLine());
    jsonToEncode.put(HttpRequestConstants.HTTP_PIPELINE_LIMIT, param.getPipelineLimit());
    jsonToEncode.put(HttpRequestConstants.HTTP_MAX_POOL_SIZE, param.getMaxPoolSize());

    // SSL properties are written only when present, and the decoder checks for the key, so an
    // absent entry stays null on the other side.
    if (Objects.nonNull(param.getSslProperties())) {
      jsonToEncode.put(HttpRequestConstants.HTTP_SSL_PROPERTIES, param.getSslProperties().toJsonObject());
    }

    // Encode object to string
    String jsonToStr = jsonToEncode.encode();

    // Length of JSON: is NOT characters count
    int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

    // Write data into given buffer
    buffer.appendInt(length);
    // appendString writes UTF-8 bytes, matching the byte length computed above.
    buffer.appendString(jsonToStr);
  }

  @Override
  public HttpRequestConnOptions decodeFromWire(int position, Buffer buffer) {
    int length = buffer.getInt(position);

    // Get JSON string by it`s length
    // Jump 4 because getInt() == 4 bytes
    int start = position + 4;
    int end = start + length;

    // Reads exactly the bytes counted by the prefix, so any data after this message in the buffer
    // is left alone.
    String jsonStr = buffer.getString(start, end);
    JsonObject contentJson = new JsonObject(jsonStr);

    // Get fields
    HttpRequestConnOptions param = new HttpRequestConnOptions();

    param.setUri(contentJson.getString(HttpRequestConstants.HTTP_URI));
    param.setHost(contentJson.getString(HttpRequestConstants.HTTP_HOST));
    // getInteger returns an Integer that is unboxed into the int setter, so a missing port key
    // would throw a NullPointerException; encodeToWire always writes it.
    param.setPort(contentJson.getInteger(HttpRequestConstants.HTTP_PORT));

    param.setUseSni(contentJson.getBoolean(HttpRequestConstants.HTTP_USE_SNI));
    param.setUseSsl(contentJson.getBoolean(HttpRequestConstants.HTTP_USE_SSL));
    param.setIdleTimeout(contentJson.getInteger(HttpRequestConstants.HTTP_IDLE_TIMEOUT));
    param.setUseKeepAlive(contentJson.getBoolean(HttpRequestConstants.HTTP_USE_KEEPALIVE));
    param.setUsePipeLine(contentJson.getBoolean(HttpRequestConstants.HTTP_USE_PIPELINE));
    param.setPipelineLimit(contentJson.getInteger(HttpRequestConstants.HTTP_PIPELINE_LIMIT));
    param.setMaxPoolSize(contentJson.getInteger(HttpRequestConstants.HTTP_MAX_POOL_SIZE));

    if (contentJson.containsKey(HttpRequestConstants.HTTP_SSL_PROPERTIES)) {
      param.setSslProperties(
          new SslProperties((JsonObject) contentJson.getValue(HttpRequestConstants.HTTP_SSL_PROPERTIES)));
    }

    // We can finally create custom message object
    return param;
  }

  @Override
  public HttpRequestConnOptions transform(HttpRequestConnOptions param) {
    // No copy is made, so sender and receiver share one mutable options object on local delivery.
    return param;
  }

  @Override
  public String name() {
    return this.getClass().getSimpleName();
  }

  @Override
  public byte systemCodecID() {
    return -1;
  }
}
