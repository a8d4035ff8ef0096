package com.lge.clip.http.request;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Event-bus codec for HttpRequestResult. The frame is an int byte length followed by one JSON
 * object holding headers, Base64 body, status, success flag and error message.
 */
public class HttpRequestResultCodec implements MessageCodec<HttpRequestResult, HttpRequestResult> {
    @Override
    public void encodeToWire(Buffer buffer, HttpRequestResult result) {

        JsonObject jsonToEncode = new JsonObject();
        jsonToEncode.put("httpHeaders", HttpRequestParamCodec.headersToJson(result.getHttpHeaders()));
        jsonToEncode.put("httpBody", result.getHttpBody());
        jsonToEncode.put("httpStatusCode", result.getHttpStatusCode());
        jsonToEncode.put("httpRequestSuccess",result.getSucceed());
        jsonToEncode.put("httpErrorMsg", result.getErrorMessage());

        String jsonToStr = jsonToEncode.encode();
        int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

        buffer.appendInt(length);
        buffer.appendString(jsonToStr);
    }

    @Override
    public HttpRequestResult decodeFromWire(int position, Buffer buffer) {
        int _pos = position;
        int length = buffer.getInt(_pos);

        // Left-to-right evaluation slices position+4 to position+4+length.
        String jsonStr = buffer.getString(_pos += 4, _pos += length);
        JsonObject contentJson = new JsonObject(jsonStr);

        // The success flag and status code are unboxed into primitives, so both keys must be
        // present or construction throws.
        HttpRequestResult result = new HttpRequestResult(contentJson.getBoolean("httpRequestSuccess"), contentJson.getInteger("httpStatusCode"), HttpRequestParamCodec.headersFromJson(contentJson.getJsonArray("httpHeaders")), contentJson.getBinary("httpBody"), contentJson.getString("httpErrorMsg"));

        return result;
    }

    @Override
    public HttpRequestResult transform(HttpRequestResult result) {
        return result;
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
