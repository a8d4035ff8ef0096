/*
 * One server, started from the shipped config before any test and closed after all of them, serves
 * the management-port checks; the undeploy test uses a Vert.x of its own.
 */
package com.lge.clip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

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
        // Status and body sit in one array, so a mismatch reports both at once.
        assertArrayEquals(new Object[] {status, body}, TestServer.http("GET", TestServer.MANAGEMENT_PORT, path, null));
    }

    @Test
    public void managementPortAnswersStartCheckPeerAndUnknownPaths() throws Exception {
        assertAnswer("/serverStartCheck", 200, "{\"success\":true}");
        assertAnswer("/testPeer", 200, "");
        assertAnswer("/noSuchPath", 404, "Cannot match URI:/noSuchPath");
    }

    @Test
    public void testEndpointsAnswerABodyThatIsNotJson() throws Exception {
        for (String path : new String[] {"/apiTest", "/httpApiTest", "/appTest"}) {
            // Each endpoint must answer a body that is not JSON with status 500 and the
            // DecodeException in the body.
            Object[] answer = TestServer.http("POST", TestServer.MANAGEMENT_PORT, path, "not json");
            assertEquals(path, 500, answer[0]);
            assertTrue(path, ((String) answer[1]).contains("DecodeException"));
        }
    }

    @Test
    public void undeployingOneVerticleLeavesTheEventBusToTheOthers() throws Exception {
        // A separate Vert.x keeps the running server out of this check.
        Vertx other = Vertx.vertx();
        try {
            other.eventBus().consumer("stillHere", message -> message.reply("yes"));
            JsonObject config = new JsonObject().put("commonConfig", TestServer.commonConfig(TestServer.shippedConfig()));
            // A ClipVerticle subclass with no code of its own, given only commonConfig.
            String deployment = TestServer.await(h -> other.deployVerticle(new ClipVerticle() { }, new DeploymentOptions().setConfig(config), h));
            TestServer.<Void>await(h -> other.undeploy(deployment, h));
            // The reply comes from the consumer registered before the deployment, which shows the
            // event bus still delivers after the undeploy.
            assertEquals("yes", TestServer.<Message<String>>await(h -> other.eventBus().send("stillHere", "?", h)).body());
        } finally {
            other.close();
        }
    }
}
