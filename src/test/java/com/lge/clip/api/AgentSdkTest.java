package com.lge.clip.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lge.clip.TestServer;
import com.lge.clip.mq.DeviceMessage;
import com.lge.clip.protocol.router.HttpRouterServer;
import com.lge.clip.protocol.router.ProtocolRouterServerFactory;
import com.lge.clip.reference.AbstractRuntimeTestCase;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.TestContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent SDK inside the running server: the example agent's device route and the built-in
 * events, and a second agent built the way an agent verticle builds one.
 */
public class AgentSdkTest {
    /**
     * The port that the /device and /nowhere posts go to.
     */
    private static final int DEVICE_PORT = 18081;
    private static final String DEVICE_ID = "sdkDevice";

    private static Vertx vertx;
    private static MqttClient watcher;
    /**
     * Filled on the MQTT client's thread and drained by nextToDevice. It is shared by all tests,
     * so a message that one test leaves behind can still be waiting for the next.
     */
    private static final BlockingQueue<JsonObject> toDevice = new LinkedBlockingQueue<>();
    private static TestAgent testAgent;

    /** Passes only when the app test request carried "expected" as its args. */
    public static class ArgsSuite extends AbstractRuntimeTestCase {
        public void testArgs(TestContext context) {
            context.assertEquals("expected", testArgs);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        JsonObject config = TestServer.shippedConfig();
        // the router verticle then keeps its own event bus timeout
        TestServer.verticle(config, "protocolRouterDeployerConfig").remove("eventbusTimeoutMs");
        vertx = TestServer.start(config);

        watcher = new MqttClient("tcp://127.0.0.1:1883", "agentSdkTestWatcher", new MemoryPersistence());
        watcher.connect();
        watcher.subscribe("device/" + DEVICE_ID + "/down", (topic, message) -> toDevice.add(new JsonObject(new String(message.getPayload(), "UTF-8"))));

        // Its agentKey makes its device listen on testAgent_mqtt, the address the logger test
        // sends to.
        testAgent = TestAgent.deploy(vertx, TestServer.commonConfig(config), new JsonObject().put("agentKey", "testAgent"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        watcher.disconnect();
        vertx.close();
    }

    private static Object[] postDevice(String path, String body) throws Exception {
        return TestServer.http("POST", DEVICE_PORT, path, body);
    }

    private static JsonObject nextToDevice(String command) throws InterruptedException {
        // Messages with another command are dropped; each poll waits up to 30 seconds, so the
        // search ends only after a gap that long.
        for (JsonObject message; (message = toDevice.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (command.equals(message.getString(DeviceMessage.COMMAND))) {
                return message;
            }
        }
        fail("no " + command + " message reached the device");
        // Never reached, because fail throws; the line is there for the compiler.
        return null;
    }

    @Test
    public void aPostedDeviceMessageReachesTheHandlerAndItsAnswerIsPublished() throws Exception {
        // The body names the device (did), the command (cmd) and its data.
        Object[] response = postDevice("/device", "{\"did\":\"" + DEVICE_ID + "\",\"cmd\":\"hello\",\"data\":\"hi\"}");
        assertEquals(200, response[0]);

        JsonObject answer = nextToDevice("hello");
        assertEquals(DEVICE_ID, answer.getString(DeviceMessage.DEVICE_ID));
        assertEquals("hello " + DEVICE_ID, answer.getString(DeviceMessage.DATA));
    }

    @Test
    public void builtInEventsAnswerTimeSyncRecordPingsAndStoreVersionInfo() throws Exception {
        postDevice("/device", "{\"did\":\"" + DEVICE_ID + "\",\"cmd\":\"req_timesync\",\"data\":\"\"}");
        // The time reply's data is Base64. Decoded, it has 7 bytes: the first is the year modulo
        // 100 and the second the zero-based month, so March gives 2.
        byte[] time = Base64.getDecoder().decode(nextToDevice("resp_timesync").getString(DeviceMessage.DATA));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        assertEquals(7, time.length);
        assertEquals(now.getYear() % 100, time[0]);
        assertEquals(now.getMonthValue() - 1, time[1]);

        // Taken before posting, so a ping time stored while handling the post cannot be earlier
        // than this.
        long beforePing = System.currentTimeMillis();
        postDevice("/device", "{\"did\":\"" + DEVICE_ID + "\",\"cmd\":\"BuiltInPing\",\"data\":\"req\"}");
        assertEquals("resp", nextToDevice("BuiltInPing").getString(DeviceMessage.DATA));
        Long lastPing = TestServer.await(h -> testAgent.agent.sharedData.getLong(BuiltInEventHandler.MAP_DEVICE_ID_LAST_PING_TIME, DEVICE_ID, h));
        assertTrue(lastPing >= beforePing);

        // Storage keeps one map for every agent of the JVM, so the example agent's entries show here.
        Storage storage = testAgent.agent.storage;
        // Cleared first, so only the upcoming message can make the entry appear.
        storage.clear(DEVICE_ID);
        postDevice("/device", "{\"did\":\"" + DEVICE_ID + "\",\"cmd\":\"builtInVersionInfo\",\"data\":{\"fw\":\"1.2\"}}");
        // Polls up to 300 times at 100 ms each, 30 seconds in all, for the asynchronous store.
        for (int i = 0; i < 300 && storage.getJsonObject(DEVICE_ID, "builtInVersionInfo") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(new JsonObject().put("fw", "1.2"), storage.getJsonObject(DEVICE_ID, "builtInVersionInfo"));
    }

    @Test
    public void loggerCommandsAreLoggedAndNotDispatched() throws Exception {
        // The handlers run on Vert.x threads while the test thread reads the count.
        AtomicInteger loggerCalls = new AtomicInteger();
        CompletableFuture<DeviceMessage> marker = new CompletableFuture<>();
        Device device = testAgent.agent.device;
        device.on("logger.console", m -> loggerCalls.incrementAndGet());
        device.on("logger.runtime", m -> loggerCalls.incrementAndGet());
        device.on("logger.service", m -> loggerCalls.incrementAndGet());
        device.on("marker", m -> marker.complete(m));

        for (String command : new String[] {"logger.console", "logger.runtime", "logger.service", "marker"}) {
            DeviceMessage message = DeviceMessage.parse(DeviceMessage.makeClipMessage(DeviceMessage.makeJsonBody("d2", command, "line")));
            // Sent straight onto the event bus to the agent's device address, bypassing HTTP.
            vertx.eventBus().send("testAgent_mqtt", message);
        }
        // Messages to one address are handled in order, so the logger commands went first.
        DeviceMessage markerMessage = marker.get(30, TimeUnit.SECONDS);
        assertEquals("d2", markerMessage.getDeviceId());
        assertEquals(DeviceMessage.DataType.STRING, markerMessage.getType());
        // Zero calls means none of the three logger commands reached the handler registered for
        // it.
        assertEquals(0, loggerCalls.get());
    }

    @Test
    public void deviceRouteAndDeviceCallsRejectBadInput() throws Exception {
        Object[] notFound = postDevice("/nowhere", "{}");
        assertEquals(404, notFound[0]);
        // The router's not-found answer names NOT_FOUND_URL.
        assertTrue((String) notFound[1], ((String) notFound[1]).contains("NOT_FOUND_URL"));

        Object[] notJson = postDevice("/device", "not json");
        assertEquals(500, notJson[0]);
        // A body that is not JSON gets a 500 answer with a JSON error whose message starts with
        // "Fail to parse a message".
        assertTrue((String) notJson[1], new JsonObject((String) notJson[1]).getString("message").startsWith("Fail to parse a message"));

        Device device = testAgent.agent.device;
        // A null device id makes the publish fail with the ILLEGAL_ARGUMENT code.
        AsyncResult<Void> published = TestServer.call(h -> device.publish(null, new JsonObject(), h));
        assertEquals(DeviceErrorCode.ILLEGAL_ARGUMENT.getCode(), TestServer.failureCode(published));
        // an agent whose publish address has no MQTT service behind it
        JsonObject noPublisher = TestServer.commonConfig(TestServer.shippedConfig()).put("eventbusPublish", "noPublisher");
        // Publishing through this agent fails with the FAIL code.
        Device unpublished = TestAgent.deploy(vertx, noPublisher, new JsonObject().put("agentKey", "unpublishedAgent")).agent.device;
        AsyncResult<Void> lost = TestServer.call(h -> unpublished.publish(DEVICE_ID, new JsonObject(), h));
        assertEquals(DeviceErrorCode.FAIL.getCode(), TestServer.failureCode(lost));

        // A key of only spaces and an empty key must both throw IllegalArgumentException from the
        // call itself.
        for (Runnable call : new Runnable[] {() -> device.writeData(DEVICE_ID, " ", "v"), () -> device.requestData(DEVICE_ID, "")}) {
            try {
                call.run();
                fail("a blank key was accepted");
            } catch (IllegalArgumentException expected) {
                // blank keys are refused before anything is sent
            }
        }
    }

    @Test
    public void appTestRunsTheRegisteredSuiteWithTheRequestArgs() throws Exception {
        // sampleTest is the name that ExampleAgent registers SampleTest under.
        Object[] sample = TestServer.http("POST", TestServer.MANAGEMENT_PORT, "/appTest", "{\"testName\":\"sampleTest\",\"testArgs\":{\"a\":1}}");
        assertEquals(200, sample[0]);
        // An unregistered name gets a 500 answer with the name in the body.
        Object[] unknown = TestServer.http("POST", TestServer.MANAGEMENT_PORT, "/appTest", "{\"testName\":\"noSuchTest\"}");
        assertEquals(500, unknown[0]);
        assertTrue((String) unknown[1], ((String) unknown[1]).contains("noSuchTest"));

        RuntimeTest runtimeTest = testAgent.agent.runtimeTest;
        // The suite is registered through the testAgent's RuntimeTest, yet it runs through the
        // server's /appTest.
        TestServer.<Void>await(h -> runtimeTest.register("argsTest", new ArgsSuite(), h));
        assertEquals(200, TestServer.http("POST", TestServer.MANAGEMENT_PORT, "/appTest", "{\"testName\":\"argsTest\",\"testArgs\":\"expected\"}")[0]);
        // The same suite with other args fails its check, and the endpoint answers 500.
        assertEquals(500, TestServer.http("POST", TestServer.MANAGEMENT_PORT, "/appTest", "{\"testName\":\"argsTest\",\"testArgs\":\"other\"}")[0]);
        // Deregistered so the name does not stay registered for later tests.
        TestServer.<Void>await(h -> runtimeTest.deregister("argsTest", h));
    }

    @Test
    public void aHandlerRouteAnswersWithTheHandlersResult() throws Exception {
        CompletableFuture<AsyncResult<Void>> started = new CompletableFuture<>();
        // The router is built on a Vert.x context, where classes bound to the current context can
        // load.
        vertx.runOnContext(v -> {
            HttpRouterServer router = ProtocolRouterServerFactory.getInstance().createHttpServerRouterVerticle("handlerRouter", 1);
            router.setPort(18082);
            // With no parser, the handler gets the raw body bytes. The httpStatusCode key sets the
            // status, 202 here, and is left out of the returned JSON, as the asserts below show.
            router.<Object>registerMatchHandler("post", "/status", null, (body, reply) ->
                    reply.handle(Future.succeededFuture(new JsonObject().put("httpStatusCode", 202).put("echo", new String((byte[]) body)))));
            // A plain string result is sent as the body with status 200.
            router.<Object>registerMatchHandler("post", "/plain", null, (body, reply) -> reply.handle(Future.succeededFuture("plain")));
            // started receives the start result, whether it succeeded or failed.
            router.startRouterServer(started::complete);
        });
        assertTrue(started.get(30, TimeUnit.SECONDS).succeeded());

        Object[] status = TestServer.http("POST", 18082, "/status", "ping");
        assertEquals(202, status[0]);
        assertEquals(new JsonObject().put("echo", "ping"), new JsonObject((String) status[1]));
        Object[] plain = TestServer.http("POST", 18082, "/plain", "x");
        assertEquals(200, plain[0]);
        assertEquals("plain", plain[1]);
    }
}
