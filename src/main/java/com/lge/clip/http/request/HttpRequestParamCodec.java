/*
 * Converts an HTTP request description to and from event-bus wire form as one frame: a 4-byte int
 * length, then that many UTF-8 bytes of JSON holding uri, body, headers, method and timeout. The
 * two header helpers are also used by the result codec, so requests and results share the same
 * pair-list layout. A null header map stays null across the round trip.
 */
package com.lge.clip.http.request;

import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class HttpRequestParamCodec implements MessageCodec<HttpRequestParam, HttpRequestParam> {
    @Override
    public void encodeToWire(Buffer buffer, HttpRequestParam param) {

        JsonObject jsonToEncode = new JsonObject();
        jsonToEncode.put(HttpRequestConstants.HTTP_URI,param.getUri());
        // JsonObject stores a byte[] as base64 text when encoding, and getBinary decodes it on
        // read, so arbitrary body bytes survive inside the JSON string.
        jsonToEncode.put(HttpRequestConstants.HTTP_BODY,param.getHttpBody());
        jsonToEncode.put(HttpRequestConstants.HTTP_HEADERS,headersToJson(param.getHttpHeader()));
        jsonToEncode.put(HttpRequestConstants.HTTP_METHOD,param.getHttpMethod());
        jsonToEncode.put(HttpRequestConstants.HTTP_REQUEST_TIMEOUT,param.getRequestTimeout());

        String jsonToStr = jsonToEncode.encode();
        int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

        buffer.appendInt(length);
        buffer.appendString(jsonToStr);
    }

    @Override
    public HttpRequestParam decodeFromWire(int position, Buffer buffer) {
        int _pos = position;
        int length = buffer.getInt(_pos);

        // Slices the JSON that follows the 4-byte length; _pos ends just past it, though only the
        // parsed object is used here.
        String jsonStr = buffer.getString(_pos += 4, _pos += length);
        JsonObject contentJson = new JsonObject(jsonStr);

        HttpRequestParam param = new HttpRequestParam();
        param.setUri(contentJson.getString(HttpRequestConstants.HTTP_URI));
        param.setHttpBody(contentJson.getBinary(HttpRequestConstants.HTTP_BODY));
        param.setHttpHeader(headersFromJson(contentJson.getJsonArray(HttpRequestConstants.HTTP_HEADERS)));
        // The method travels as its enum name.
        String method = contentJson.getString(HttpRequestConstants.HTTP_METHOD);
        // An absent method decodes to null instead of reaching valueOf; a name that is not an
        // HttpMethod constant would make valueOf throw.
        param.setHttpMethod(Objects.isNull(method) ? null : HttpMethod.valueOf(method));
        // getLong yields null when the key is missing.
        param.setRequestTimeout(contentJson.getLong(HttpRequestConstants.HTTP_REQUEST_TIMEOUT));

        return param;
    }

    /**
     * Headers travel as a JSON array of [name, value] pairs, so a repeated name keeps every value.
     */
    static JsonArray headersToJson(MultiMap headers) {
        if (Objects.isNull(headers)) {
            return null;
        }
        JsonArray json = new JsonArray();
        headers.forEach(header -> json.add(new JsonArray().add(header.getKey()).add(header.getValue())));
        return json;
    }

    static MultiMap headersFromJson(JsonArray json) {
        if (Objects.isNull(json)) {
            return null;
        }
        // The rebuilt map is case-insensitive, so "content-type" and "Content-Type" match, and
        // pairs are added in array order; e.g. [["Accept","a"],["Accept","b"]] gives two Accept
        // values.
        MultiMap headers = MultiMap.caseInsensitiveMultiMap();
        // Each element must be a two-item JsonArray with the name at index 0 and the value at
        // index 1, matching what headersToJson writes.
        json.forEach(header -> headers.add(((JsonArray) header).getString(0), ((JsonArray) header).getString(1)));
        return headers;
    }

    @Override
    public HttpRequestParam transform(HttpRequestParam s) {
        return s;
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
