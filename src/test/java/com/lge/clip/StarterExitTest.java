/*
 * Exit handling is checked two ways. A broken config, deployed one verticle at a time, must put an
 * ExitMessage on the exit address that names that verticle and its cause; the class-wide consumer
 * queues these messages for the test thread. A Starter launched in a child JVM with a broken
 * config must end by itself with a non-zero status.
 */
package com.lge.clip;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lge.clip.db.dao.MongoDaoVerticle;
import com.lge.clip.db.dao.MySQLDaoVerticle;
import com.lge.clip.sharedData.SharedDataVerticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exit requests are taken here by a consumer on the exit address, with no Starter deployed, as
 * Starter ends the process it runs in; the exit itself is seen on a server process of its own.
 */
public class StarterExitTest {
    private static final BlockingQueue<ExitMessage> requests = new LinkedBlockingQueue<>();
    private static JsonObject config;
    private static Vertx vertx;

    @BeforeClass
    public static void listenOnTheExitAddress() throws Exception {
        config = TestServer.shippedConfig();
        vertx = Vertx.vertx();
        // Registered before anything sends, because without a default codec Vert.x refuses to send
        // an ExitMessage over the event bus.
        vertx.eventBus().registerDefaultCodec(ExitMessage.class, new ExitMessageCodec());
        vertx.eventBus().<ExitMessage>consumer(TestServer.address(config, Starter.CONF_EVENTBUS_EXIT), message -> requests.add(message.body()));
    }

    @AfterClass
    public static void close() {
        vertx.close();
    }

    private static void assertExitRequest(Class<?> producer, String cause, JsonObject entry) throws Exception {
        // Requests left over from an earlier deployment would otherwise satisfy this check.
        requests.clear();
        TestServer.onContext(vertx, () -> {
            // commonConfig is added to a copy of the entry, so the shared config stays unchanged
            // between calls.
            vertx.deployVerticle(producer.getName(), new DeploymentOptions().setWorker(true)
                    .setConfig(entry.copy().put("commonConfig", TestServer.commonConfig(config))));
            return null;
        });
        // Requests from other producers or with other causes are skipped; the check fails only
        // after 60 seconds pass with no request at all.
        for (ExitMessage request; (request = requests.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (request.getProducer().equals(producer.getName()) && request.getCause().contains(cause)) {
                return;
            }
        }
        throw new AssertionError("no exit request from " + producer.getName() + " for " + cause);
    }

    @Test
    public void verticlesAskToExitWhenTheirServiceCannotRun() throws Exception {
        JsonObject sharedData = TestServer.verticle(config, "sharedDataConfig");
        JsonObject refusingRedis = sharedData.copy();
        // Port 1 in the shared-data properties is expected to give a refused connection.
        refusingRedis.getJsonObject(SharedDataVerticle.JSON_SD_PROPERTIES).put("port", 1);
        assertExitRequest(SharedDataVerticle.class, "Connection refused", refusingRedis);
        // A hazelcast type is expected to fail with "not clustered" on this non-clustered Vert.x.
        assertExitRequest(SharedDataVerticle.class, "not clustered",
                sharedData.copy().put(SharedDataVerticle.JSON_SD_PROPERTIES, new JsonObject().put("type", "hazelcast")));

        JsonObject mysql = TestServer.verticle(config, "mysqlDaoConfig").copy();
        mysql.remove("tableName");
        assertExitRequest(MySQLDaoVerticle.class, "no table name", mysql);
        // The Mongo entry is built without any tableName key.
        assertExitRequest(MongoDaoVerticle.class, "no table name", new JsonObject().put("dbType", "mongo").put("dbClientUri", "mongodb://127.0.0.1:1/cloudlet"));
    }

    private static void assertTheServerProcessEnds(JsonObject serverConfig) throws Exception {
        File conf = File.createTempFile("exit", ".json");
        Files.write(conf.toPath(), serverConfig.encode().getBytes("UTF-8"));

        // Uses the same JVM binary and class path as the test and runs Starter through the Vert.x
        // Launcher; all output goes to target/exit-server.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "io.vertx.core.Launcher", "run", Starter.class.getName(), "-conf", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/exit-server.log")).start();
        try {
            // waitFor returns false when the process is still running after 120 seconds.
            assertTrue("the server process is still running", server.waitFor(120, TimeUnit.SECONDS));
            assertNotEquals(0, server.exitValue());
        } finally {
            // Runs even when the assertions fail, so a server that never exited does not outlive
            // the test.
            server.destroyForcibly();
        }
    }

    @Test
    public void anExitRequestEndsTheServerProcess() throws Exception {
        JsonObject noSharedDataType = TestServer.shippedConfig();
        // An unknown shared-data type is what makes this server ask to exit.
        TestServer.verticle(noSharedDataType, "sharedDataConfig").getJsonObject(SharedDataVerticle.JSON_SD_PROPERTIES).put("type", "nosuch");
        assertTheServerProcessEnds(noSharedDataType);
    }

    @Test
    public void exitRequestsArrivingWhileVertxClosesEndTheServerProcess() throws Exception {
        // each MQTT instance asks to exit when the broker refuses it
        JsonObject noBroker = TestServer.shippedConfig();
        TestServer.verticle(noBroker, "mqttClientConfig").put("brokerUri", "127.0.0.1:1").put("verticleInstances", 3);
        assertTheServerProcessEnds(noBroker);
    }
}
