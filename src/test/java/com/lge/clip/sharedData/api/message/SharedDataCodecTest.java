package com.lge.clip.sharedData.api.message;

import static org.junit.Assert.assertEquals;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import org.junit.Test;

/**
 * The wire form that a clustered event bus gives the shared data requests.
 */
public class SharedDataCodecTest {

    private static <T> T overTheWire(MessageCodec<T, T> codec, T message) {
        Buffer buffer = Buffer.buffer();
        codec.encodeToWire(buffer, message);
        return codec.decodeFromWire(0, buffer);
    }

    @Test
    public void putAndGetRequestsKeepTheirValueTypes() {
        SharedDataPutMessage put = overTheWire(new SharedDataPutMessageCodec(), new SharedDataPutMessage("map", "key", 42L, 5L));
        assertEquals(42L, put.getValue());
        assertEquals(5L, put.getTtl());

        SharedDataGetMessage get = overTheWire(new SharedDataGetMessageCodec(), SharedDataGetMessage.ofLongTypeValue("map", "key"));
        assertEquals(Long.class, get.getValueType());
        assertEquals("key", get.getKey());
    }
}
