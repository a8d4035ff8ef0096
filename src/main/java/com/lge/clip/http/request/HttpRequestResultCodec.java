/*
 * Carries an HttpRequestResult across the event bus as one length-prefixed JSON frame. It reuses
 * the request codec's header layout, so repeated header names survive. Decoding rebuilds the
 * result through its five-argument constructor, so null headers, a null body or a null error
 * message come back null.
 */
package com.lge.clip.http.request;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

public class HttpRequestResultCodec implements MessageCodec<HttpRequestResult, HttpRequestResult> {
    @Override
    public void encodeToWire(Buffer buffer, HttpRequestResult result) {

        JsonObject jsonToEncode = new JsonObject();
        jsonToEncode.put(HttpRequestConstants.HTTP_HEADERS, HttpRequestParamCodec.headersToJson(result.getHttpHeaders()));
        jsonToEncode.put(HttpRequestConstants.HTTP_BODY, result.getHttpBody());
        // Status and success are primitives and are always written, so frames from this encoder
        // always carry both keys that decodeFromWire unboxes.
        jsonToEncode.put(HttpRequestConstants.HTTP_STATUS_CODE, result.getHttpStatusCode());
        jsonToEncode.put(HttpRequestConstants.HTTP_REQUEST_SUCCESS,result.getSucceed());
        jsonToEncode.put(HttpRequestConstants.HTTP_ERROR_MESSAGE, result.getErrorMessage());

        String jsonToStr = jsonToEncode.encode();
        // Counted in UTF-8 bytes to match what appendString writes, so the reader's byte slice
        // covers the whole JSON text.
        int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

        buffer.appendInt(length);
        buffer.appendString(jsonToStr);
    }

    @Override
    public HttpRequestResult decodeFromWire(int position, Buffer buffer) {
        int _pos = position;
        int length = buffer.getInt(_pos);

        String jsonStr = buffer.getString(_pos += 4, _pos += length);
        JsonObject contentJson = new JsonObject(jsonStr);

        // getBoolean and getInteger return boxed values that are unboxed into the constructor's
        // primitive parameters; a frame lacking either key would throw NullPointerException here.
        return new HttpRequestResult(contentJson.getBoolean(HttpRequestConstants.HTTP_REQUEST_SUCCESS),
                contentJson.getInteger(HttpRequestConstants.HTTP_STATUS_CODE),
                HttpRequestParamCodec.headersFromJson(contentJson.getJsonArray(HttpRequestConstants.HTTP_HEADERS)),
                contentJson.getBinary(HttpRequestConstants.HTTP_BODY), contentJson.getString(HttpRequestConstants.HTTP_ERROR_MESSAGE));
    }

    /**
     * For local delivery the event bus passes this same instance, so sender and receiver share the
     * headers map and body array.
     */
    @Override
    public HttpRequestResult transform(HttpRequestResult result) {
        return result;
    }

    @Override
    public String name() {
        // The simple class name is the name the codec is registered and looked up under.
        return this.getClass().getSimpleName();
    }

    @Override
    public byte systemCodecID() {
        // Vert.x requires -1 for user-defined codecs.
        return -1;
    }
}
