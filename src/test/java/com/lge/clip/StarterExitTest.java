package com.lge.clip;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StarterExitTest {

    @Test
    public void aVerticleExitRequestClosesTheServer() throws Exception {
        JsonObject config = TestServer.shippedConfig();
        // Redis refuses the shared data verticle's ping after it has started, and it asks to exit.
        TestServer.verticle(config, "sharedDataConfig").getJsonObject("properties").put("port", 1);

        // Closing Vert.x undeploys every verticle, this probe included.
        CompletableFuture<Void> closed = new CompletableFuture<>();
        Vertx vertx = Vertx.vertx();
        vertx.deployVerticle(new AbstractVerticle() {
            @Override
            public void stop() {
                closed.complete(null);
            }
        }, probe -> vertx.deployVerticle(Starter.class.getName(), new DeploymentOptions().setConfig(config)));

        closed.get(60, TimeUnit.SECONDS);
    }
}
