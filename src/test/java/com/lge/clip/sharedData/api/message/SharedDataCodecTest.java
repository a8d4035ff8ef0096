/*
 * Round-trips shared data put and get messages through their codecs, as a clustered event bus
 * would encode them. The test checks that the value, the TTL, the value type and the key survive.
 * assertEquals on objects would fail if 42L came back as an Integer, so the value must keep its
 * Long type.
 */
package com.lge.clip.sharedData.api.message;

import static org.junit.Assert.assertEquals;

import com.lge.clip.TestServer;


import org.junit.Test;

/**
 * The wire form that a clustered event bus gives the shared data requests.
 */
public class SharedDataCodecTest {

    @Test
    public void putAndGetRequestsKeepTheirValueTypes() {
        SharedDataPutMessage put = TestServer.overTheWire(new SharedDataPutMessageCodec(), new SharedDataPutMessage("map", "key", 42L, 5L));
        assertEquals(42L, put.getValue());
        assertEquals(5L, put.getTtl());

        SharedDataGetMessage get = TestServer.overTheWire(new SharedDataGetMessageCodec(), SharedDataGetMessage.ofLongTypeValue("map", "key"));
        assertEquals(Long.class, get.getValueType());
        assertEquals("key", get.getKey());
    }
}
