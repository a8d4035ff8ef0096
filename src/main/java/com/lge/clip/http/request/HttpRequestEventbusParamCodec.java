/*
 * Packs an event-bus request envelope into one buffer as two length-prefixed frames in a row. The
 * first is a small JSON object with the transaction id and start time; the second holds the
 * wrapped request parameters, written by HttpRequestParamCodec. Decoding reads the frames in the
 * same order, so the nested codec starts exactly where the envelope frame ends.
 */
package com.lge.clip.http.request;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

public class HttpRequestEventbusParamCodec implements MessageCodec<HttpRequestEventbusParam,HttpRequestEventbusParam> {

    private static final String HTTP_TXID = "txId";
    private static final String HTTP_STARTTIME = "startTime";

    @Override
    public void encodeToWire(Buffer buffer, HttpRequestEventbusParam param) {
        JsonObject jsonToEncode = new JsonObject();
        jsonToEncode.put(HTTP_TXID, param.getTxId());
        jsonToEncode.put(HTTP_STARTTIME, param.getStartTime());

        String jsonToStr = jsonToEncode.encode();
        // The prefix counts UTF-8 bytes, not chars, because appendString writes UTF-8 and the
        // reader slices by byte offsets.
        int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

        buffer.appendInt(length);
        buffer.appendString(jsonToStr);

        HttpRequestParamCodec requestParamCodec = new HttpRequestParamCodec();
        requestParamCodec.encodeToWire(buffer, param.getReqParam());
    }

    @Override
    public HttpRequestEventbusParam decodeFromWire(int position, Buffer buffer) {
        int _pos = position;
        int length = buffer.getInt(_pos);

        // Both increments run left to right: with position 0 and length 30 the JSON spans bytes 4
        // to 34, and _pos is left at 34, where the nested request frame begins.
        String jsonStr = buffer.getString(_pos += 4, _pos += length);
        JsonObject contentJson = new JsonObject(jsonStr);

        HttpRequestParamCodec requestParamCodec = new HttpRequestParamCodec();
        HttpRequestParam jsonReqParam = requestParamCodec.decodeFromWire(_pos, buffer);

        return new HttpRequestEventbusParam(jsonReqParam, contentJson.getLong(HTTP_TXID), contentJson.getLong(HTTP_STARTTIME));
    }

    @Override
    public HttpRequestEventbusParam transform(HttpRequestEventbusParam param) {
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
