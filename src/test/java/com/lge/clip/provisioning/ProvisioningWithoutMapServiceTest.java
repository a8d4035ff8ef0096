/*
 * Checks that a deploy fails when the config deploys no map service verticle. The reply must carry
 * result 36881, and no folder may be left for the device under the deploy path. The test starts
 * its own server from a trimmed copy of the shipped config and closes it in a finally block.
 */
package com.lge.clip.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lge.clip.TestServer;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ProvisioningWithoutMapServiceTest {

    @Test
    public void deployFailsAndDropsThePrivateSpace() throws Exception {
        JsonObject config = TestServer.shippedConfig();
        // Removing this entry from verticlesConfig stops the map service verticle from being
        // deployed, so the provisioning step that asks for a host cannot be answered.
        config.getJsonObject("verticlesConfig").remove("mapServiceConfig");
        Vertx vertx = TestServer.start(config);
        try {
            JsonObject reply = ProvisioningTest.provision(vertx, config, "lostDevice", "deploy", "lamp");
            assertEquals(36881, (int) reply.getInteger("result"));
            assertFalse(Files.exists(Paths.get(TestServer.verticle(config, "provisioningConfig").getString("deployPath"), "lostDevice")));
        } finally {
            vertx.close();
        }
    }
}
