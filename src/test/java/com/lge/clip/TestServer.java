package com.lge.clip;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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

    /** A blocking HTTP request from the test thread: {status, body}. Retries while the port is not yet open. */
    public static Object[] http(String method, int port, String path, String body) throws Exception {
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            connection.setRequestMethod(method);
            // a request that is never answered fails instead of blocking the test run
            connection.setReadTimeout(60000);
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] chunk = new byte[4096];
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        bytes.write(chunk, 0, n);
                    }
                }
                return new Object[] {status, bytes.toString("UTF-8")};
            } catch (ConnectException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Calls an asynchronous API from the test thread and waits for its result. */
    public static <T> AsyncResult<T> call(Consumer<Handler<AsyncResult<T>>> api) throws Exception {
        CompletableFuture<AsyncResult<T>> done = new CompletableFuture<>();
        api.accept(done::complete);
        return done.get(30, TimeUnit.SECONDS);
    }

    /** Like call, for a call that must succeed: its result. */
    public static <T> T await(Consumer<Handler<AsyncResult<T>>> api) throws Exception {
        AsyncResult<T> result = call(api);
        if (result.failed()) {
            throw new AssertionError(result.cause());
        }
        return result.result();
    }

    /** Encodes a message with a codec and decodes it again, as a clustered event bus does. */
    public static <T> T overTheWire(MessageCodec<T, T> codec, T message) {
        Buffer buffer = Buffer.buffer();
        codec.encodeToWire(buffer, message);
        return codec.decodeFromWire(0, buffer);
    }

    /** The failure code that a failed event bus reply carried. */
    public static int failureCode(AsyncResult<?> result) {
        return ((ReplyException) result.cause()).failureCode();
    }
}
