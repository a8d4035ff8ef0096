package com.lge.clip;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(VertxUnitRunner.class)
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

    private void request(TestContext context, HttpMethod method, String uri, int status, String body) {
        Async async = context.async();
        HttpClient client = vertx.createHttpClient();
        client.request(method, TestServer.MANAGEMENT_PORT, "127.0.0.1", uri, response -> {
            context.assertEquals(status, response.statusCode());
            response.bodyHandler(buffer -> {
                if (body != null) {
                    context.assertEquals(body, buffer.toString());
                }
                client.close();
                async.complete();
            });
        }).exceptionHandler(context::fail).end();
    }

    @Test
    public void managementPortAnswersStartCheckPeerAndUnknownPaths(TestContext context) {
        request(context, HttpMethod.GET, "/serverStartCheck", 200, "{\"success\":true}");
        request(context, HttpMethod.GET, "/testPeer", 200, "");
        request(context, HttpMethod.GET, "/noSuchPath", 404, "Cannot match URI:/noSuchPath");
    }
}
