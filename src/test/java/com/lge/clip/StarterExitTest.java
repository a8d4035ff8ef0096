package com.lge.clip;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.Test;

public class StarterExitTest {

    @Test
    public void aVerticleExitRequestClosesTheServer() throws Exception {
        JsonObject config = TestServer.shippedConfig();
        // Redis refuses the shared data verticle's ping after it has started, and it asks to exit.
        TestServer.verticle(config, "sharedDataConfig").getJsonObject("properties").put("port", 1);

        Vertx vertx = Vertx.vertx();
        TestServer.awaitClose(vertx, () -> vertx.deployVerticle(Starter.class.getName(), new DeploymentOptions().setConfig(config)));
    }
}
