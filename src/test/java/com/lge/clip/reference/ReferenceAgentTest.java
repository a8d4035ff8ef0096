/*
 * Drives the reference agent's test endpoints over HTTP on the management port and checks only the
 * status codes. Each call posts a body whose httpTest member describes a request aimed back at
 * /testPeer on the same management port, so the running server both sends and receives it.
 */
package com.lge.clip.reference;

import static org.junit.Assert.assertEquals;

import com.lge.clip.TestServer;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reference agent's runtime suites, run through the management port of the running server.
 */
public class ReferenceAgentTest {
    private static Vertx vertx;

    @BeforeClass
    public static void startServer() throws Exception {
        vertx = TestServer.start(TestServer.shippedConfig());
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
    }

    private static int post(String path, JsonObject httpTest) throws Exception {
        // TestServer.http returns an array whose first element is the status code; it is cast to
        // int here.
        return (int) TestServer.http("POST", TestServer.MANAGEMENT_PORT, path, new JsonObject().put("httpTest", httpTest).encode())[0];
    }

    /**
     * A fresh object is built on every call, so a test can remove or change members without
     * affecting the other cases.
     */
    private static JsonObject testPeerArgs() {
        return new JsonObject().put("host", "127.0.0.1").put("port", TestServer.MANAGEMENT_PORT).put("uri", "/testPeer")
                .put("method", "POST").put("httpBody", "ping").put("httpHeaders", new JsonObject().put("X-Test", "1"))
                .put("reqTimeout", 5000);
    }

    @Test
    public void apiTestRunsTheSharedDataMqttAndHttpSuites() throws Exception {
        assertEquals(200, post("/apiTest", testPeerArgs()));
        JsonObject noHost = testPeerArgs();
        noHost.remove("host");
        // Without a host, /apiTest answers 500. Without reqTimeout it still answers 200, so the
        // timeout is optional and the host is not.
        assertEquals(500, post("/apiTest", noHost));
        JsonObject noTimeout = testPeerArgs();
        noTimeout.remove("reqTimeout");
        assertEquals(200, post("/apiTest", noTimeout));
    }

    @Test
    public void httpApiTestSendsTheGivenRequest() throws Exception {
        assertEquals(200, post("/httpApiTest", testPeerArgs()));
        // Pointing the request at port 1 instead of the management port makes the endpoint answer
        // 500.
        assertEquals(500, post("/httpApiTest", testPeerArgs().put("port", 1)));
        // a request without a body and without a timeout
        JsonObject plainGet = testPeerArgs().put("method", "GET");
        plainGet.remove("httpBody");
        plainGet.remove("reqTimeout");
        assertEquals(200, post("/httpApiTest", plainGet));
    }
}
