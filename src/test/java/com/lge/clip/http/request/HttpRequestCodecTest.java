/*
 * Sends an HttpRequestParam and an HttpRequestResult through their event-bus codecs with
 * TestServer.overTheWire. It checks that the method, the repeated header values, the
 * case-insensitive header lookup and the status code survive the encode and decode.
 */
package com.lge.clip.http.request;

import static org.junit.Assert.assertEquals;

import com.lge.clip.TestServer;

import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import java.util.Arrays;

import org.junit.Test;

/**
 * The wire form that a clustered event bus gives HTTP requests and their results.
 */
public class HttpRequestCodecTest {

    @Test
    public void requestsAndResultsKeepMethodAndHeaders() {
        HttpRequestParam param = new HttpRequestParam();
        param.setUri("/peer");
        param.setHttpMethod(HttpMethod.POST);
        // The header has two values under one name and is read back under the lower-case name.
        // This checks both that multiple values are kept and that lookup ignores case after
        // decoding.
        param.setHttpHeader(MultiMap.caseInsensitiveMultiMap().add("Accept", "a").add("Accept", "b"));
        param.setRequestTimeout(1000);
        HttpRequestParam decoded = TestServer.overTheWire(new HttpRequestParamCodec(), param);
        assertEquals(HttpMethod.POST, decoded.getHttpMethod());
        assertEquals(Arrays.asList("a", "b"), decoded.getHttpHeader().getAll("accept"));

        HttpRequestResult result = TestServer.overTheWire(new HttpRequestResultCodec(),
                new HttpRequestResult(true, 200, MultiMap.caseInsensitiveMultiMap().add("X-Peer", "yes"), new byte[] {1}));
        assertEquals("yes", result.getHttpHeaders().get("X-Peer"));
        assertEquals(200, result.getHttpStatusCode());
    }
}
