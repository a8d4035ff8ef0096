package com.lge.clip;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server the way the Launcher does: one Vert.x, Starter deployed with a config.
 */
public final class TestServer {
    public static final int MANAGEMENT_PORT = 18080;

    private TestServer() {
    }

    public static JsonObject shippedConfig() throws Exception {
        return new JsonObject(new String(Files.readAllBytes(Paths.get("conf/config.json")), "UTF-8"));
    }

    public static JsonObject commonConfig(JsonObject config) {
        return config.getJsonObject("commonConfig");
    }

    public static JsonObject verticle(JsonObject config, String name) {
        return config.getJsonObject("verticlesConfig").getJsonObject(name);
    }

    public static String address(JsonObject config, String name) {
        return ClipVerticle.getLocalEventBusAddress(commonConfig(config), name);
    }

    /** Deploys Starter and waits until it reports the start result. */
    public static Vertx start(Vertx vertx, JsonObject config) throws Exception {
        CompletableFuture<String> started = new CompletableFuture<>();
        vertx.deployVerticle(Starter.class.getName(), new DeploymentOptions().setConfig(config), result -> {
            if (result.succeeded()) {
                started.complete(result.result());
            } else {
                started.completeExceptionally(result.cause());
            }
        });
        started.get(60, TimeUnit.SECONDS);
        return vertx;
    }

    public static Vertx start(JsonObject config) throws Exception {
        return start(Vertx.vertx(), config);
    }

    /** Runs code on a Vert.x context, where the classes that bind to the current context load. */
    public static <T> T onContext(Vertx vertx, java.util.concurrent.Callable<T> code) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        vertx.runOnContext(v -> {
            try {
                done.complete(code.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.get(30, TimeUnit.SECONDS);
    }
}
