package com.lge.clip.http.request;

import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

/**
 * Event-bus codec for HttpRequestParam. The frame is an int byte length followed by one JSON
 * object, so it can be embedded inside another codec's frame.
 */
public class HttpRequestParamCodec implements MessageCodec<HttpRequestParam, HttpRequestParam> {
    @Override
    public void encodeToWire(Buffer buffer, HttpRequestParam param) {

        JsonObject jsonToEncode = new JsonObject();
        jsonToEncode.put("uri",param.getUri());
        // JsonObject stores a byte array as Base64 text, and getBinary turns it back into bytes
        // when decoding.
        jsonToEncode.put("httpBody",param.getHttpBody());
        jsonToEncode.put("httpHeaders",param.getHttpHeader());
        jsonToEncode.put("method",param.getHttpMethod());
        jsonToEncode.put("requestTimeout",param.getRequestTimeout());

        String jsonToStr = jsonToEncode.encode();
        int length = jsonToStr.getBytes().length;

        buffer.appendInt(length);
        buffer.appendString(jsonToStr);
    }

    @Override
    public HttpRequestParam decodeFromWire(int position, Buffer buffer) {
        int _pos = position;
        int length = buffer.getInt(_pos);

        // Left-to-right evaluation gives the slice position+4 to position+4+length. A caller
        // embedding this frame finds nothing of it past that point.
        String jsonStr = buffer.getString(_pos += 4, _pos += length);
        JsonObject contentJson = new JsonObject(jsonStr);

        HttpRequestParam param = new HttpRequestParam();
        param.setUri(contentJson.getString("uri"));
        param.setHttpBody(contentJson.getBinary("httpBody"));
        param.setHttpHeader((MultiMap) contentJson.getValue("httpHeaders"));
        param.setHttpMethod((HttpMethod) contentJson.getValue("method"));
        // A missing key yields null here, and the setter receives it as is.
        param.setRequestTimeout(contentJson.getLong("requestTimeout"));

        return param;
    }

    @Override
    public HttpRequestParam transform(HttpRequestParam s) {
        return s;
    }

    @Override
    public String name() {
        // The codec is known on the bus by its simple class name, so that name must not clash with
        // another registered codec.
        return this.getClass().getSimpleName();
    }

    @Override
    public byte systemCodecID() {
        return -1;
    }
}
