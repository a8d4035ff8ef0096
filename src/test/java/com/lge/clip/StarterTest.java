package com.lge.clip;

import static org.junit.Assert.assertArrayEquals;

import io.vertx.core.Vertx;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StarterTest {
    private static Vertx vertx;

    @BeforeClass
    public static void startServer() throws Exception {
        vertx = TestServer.start(TestServer.shippedConfig());
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
    }

    private static void assertAnswer(String path, int status, String body) throws Exception {
        assertArrayEquals(new Object[] {status, body}, TestServer.http("GET", TestServer.MANAGEMENT_PORT, path, null));
    }

    @Test
    public void managementPortAnswersStartCheckPeerAndUnknownPaths() throws Exception {
        assertAnswer("/serverStartCheck", 200, "{\"success\":true}");
        assertAnswer("/testPeer", 200, "");
        assertAnswer("/noSuchPath", 404, "Cannot match URI:/noSuchPath");
    }
}
