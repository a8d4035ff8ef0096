package com.lge.clip.http.request;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Wire format: a 4-byte length, then that many bytes of JSON.
 */
public class HttpRequestConnOptionsCodec
    implements MessageCodec<HttpRequestConnOptions, HttpRequestConnOptions> {
  @Override
  public void encodeToWire(Buffer buffer, HttpRequestConnOptions param) {
    JsonObject jsonToEncode = new JsonObject();

    jsonToEncode.put("uri", param.getUri());
    // The JSON key names are shared with HttpRequestConstants values; pipeLineLimit keeps its
    // capital L.
    jsonToEncode.put("host", param.getHost());

    jsonToEncode.put("port", param.getPort());

    jsonToEncode.put("useSni", param.isUseSni());
    jsonToEncode.put("useSsl", param.isUseSsl());
    jsonToEncode.put("idleTimeout", param.getIdleTimeout());
    jsonToEncode.put("useKeepAlive", param.isUseKeepAlive());
    jsonToEncode.put("usePipeLine", param.isUsePipeLine());
    jsonToEncode.put("pipeLineLimit", param.getPipelineLimit());
    jsonToEncode.put("maxPoolSize", param.getMaxPoolSize());

    // Written only when set; decode restores it only if the key is present.
    if (Objects.nonNull(param.getSslProperties())) {
      jsonToEncode.put("sslProperties", param.getSslProperties().toJsonObject());
    }

    // Encode object to string
    String jsonToStr = jsonToEncode.encode();

    // Length of JSON: is NOT characters count
    int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

    // Write data into given buffer
    buffer.appendInt(length);
    buffer.appendString(jsonToStr);
  }

  @Override
  public HttpRequestConnOptions decodeFromWire(int position, Buffer buffer) {
    // Example: at position 0 with length 120, the JSON spans bytes 4 to 124.
    int length = buffer.getInt(position);

    // Get JSON string by it`s length
    // Jump 4 because getInt() == 4 bytes
    int start = position + 4;
    int end = start + length;

    String jsonStr = buffer.getString(start, end);
    JsonObject contentJson = new JsonObject(jsonStr);

    // Get fields
    HttpRequestConnOptions param = new HttpRequestConnOptions();

    // Every key except sslProperties must be present. A missing numeric or boolean key unboxes
    // null and throws NullPointerException.
    param.setUri(contentJson.getString("uri"));
    param.setHost(contentJson.getString("host"));
    param.setPort(contentJson.getInteger("port"));

    param.setUseSni(contentJson.getBoolean("useSni"));
    param.setUseSsl(contentJson.getBoolean("useSsl"));
    param.setIdleTimeout(contentJson.getInteger("idleTimeout"));
    param.setUseKeepAlive(contentJson.getBoolean("useKeepAlive"));
    param.setUsePipeLine(contentJson.getBoolean("usePipeLine"));
    param.setPipelineLimit(contentJson.getInteger("pipeLineLimit"));
    param.setMaxPoolSize(contentJson.getInteger("maxPoolSize"));

    if (contentJson.containsKey("sslProperties")) {
      param.setSslProperties(
          new SslProperties((JsonObject) contentJson.getValue("sslProperties")));
    }

    // We can finally create custom message object
    return param;
  }

  @Override
  public HttpRequestConnOptions transform(HttpRequestConnOptions param) {
    // Local delivery hands over the same instance without copying.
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
