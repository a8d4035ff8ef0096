/*
 * Checks an agent's shared-data, MQTT and HTTP-client services against one server started for the
 * whole class. A second Paho client plays the outside publisher, and a local Vert.x HTTP server
 * plays the peer. startServer must finish before any test runs, because every test reads the
 * static fields it fills. Tests run in name order (a_ to g_). The shared-data tests all write into
 * one map, and each test sets or clears the keys it checks itself, so it does not depend on values
 * left by earlier tests or runs.
 */
package com.lge.clip.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lge.clip.TestServer;
import com.lge.clip.http.request.HttpRequestErrorCode;
import com.lge.clip.http.request.HttpRequestResult;
import com.lge.clip.http.request.api.HttpRequestMessage;
import com.lge.clip.mq.MqttErrorCode;
import com.lge.clip.sharedData.SharedDataErrorCode;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shared data (Redis), MQTT and HTTP client services as an agent uses them, on the running
 * server and the real services.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentServicesTest {
    /**
     * A single map name shared by tests a to c. Test b removes "counter" before counting, so a
     * value left from an earlier run cannot shift the expected 1, 6, 5, 2.
     */
    private static final String MAP = "servicesTestMap";

    private static Vertx vertx;
    private static JsonObject config;
    private static ClipAgentBase agent;
    private static MqttClient otherClient;
    private static HttpServer peer;

    @BeforeClass
    public static void startServer() throws Exception {
        config = TestServer.shippedConfig();
        vertx = TestServer.start(config);
        // The agent gets the commonConfig from the same shipped config the server started with, so
        // both use the same services. Its own config carries only the agentKey.
        agent = TestAgent.deploy(vertx, TestServer.commonConfig(config), new JsonObject().put("agentKey", "servicesAgent")).agent;

        // This client uses its own client id, so its publishes reach the agent as traffic from
        // another client. MemoryPersistence keeps its in-flight state in memory only.
        otherClient = new MqttClient("tcp://127.0.0.1:1883", "servicesTestPublisher", new MemoryPersistence());
        otherClient.connect();

        // /ok answers 200, /missing 404, and /silent never answers
        peer = TestServer.await(h -> vertx.createHttpServer().requestHandler(request -> {
            // Any other path, /silent included, falls through both branches and never gets a
            // response. Test g relies on this to force a client timeout.
            if (request.path().equals("/ok")) {
                request.response().putHeader("X-Peer", "yes").end("hello");
            } else if (request.path().equals("/missing")) {
                request.response().setStatusCode(404).end("gone");
            }
        }).listen(0, "127.0.0.1", h));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The extra client is disconnected first. Closing vertx then stops the server, the agent
        // and the peer HTTP server that were created on it.
        otherClient.disconnect();
        vertx.close();
    }

    @Test
    public void a_sharedDataPutsAndGetsLongStringAndJsonValues() throws Exception {
        SharedData sharedData = agent.sharedData;
        // One put is made for each value type: long, String and JsonObject. Each value is read
        // back below with the getter of the same type.
        TestServer.<Void>await(h -> sharedData.put(MAP, "long", 42L, h));
        TestServer.<Void>await(h -> sharedData.put(MAP, "string", "text", h));
        TestServer.<Void>await(h -> sharedData.put(MAP, "json", new JsonObject().put("a", 1), h));

        // The cast unboxes the Long so assertEquals compares two long values.
        assertEquals(42L, (long) TestServer.<Long>await(h -> sharedData.getLong(MAP, "long", h)));
        assertEquals("text", TestServer.<String>await(h -> sharedData.getString(MAP, "string", h)));
        assertEquals(new JsonObject().put("a", 1), TestServer.<JsonObject>await(h -> sharedData.getJsonObject(MAP, "json", h)));
    }

    @Test
    public void b_sharedDataExpiresRemovesAndCounts() throws Exception {
        SharedData sharedData = agent.sharedData;
        // The last number passed to put is an expiry; the next line reads the value before it can
        // lapse.
        TestServer.<Void>await(h -> sharedData.put(MAP, "ttl", "soon gone", 200L, h));
        assertEquals("soon gone", TestServer.<String>await(h -> sharedData.getString(MAP, "ttl", h)));
        // Here -1 means "still readable". The loop polls every 50 ms, up to 300 times (about 15
        // s), and stops once a read fails with NO_DATA. A failure with any other code keeps the
        // loop going, and the final assert reports that code.
        int code = -1;
        for (int i = 0; i < 300 && code != SharedDataErrorCode.NO_DATA.getCode(); i++) {
            Thread.sleep(50);
            // call is used instead of await because a failed read is the outcome this loop waits
            // for.
            AsyncResult<String> read = TestServer.call(h -> sharedData.getString(MAP, "ttl", h));
            code = read.failed() ? TestServer.failureCode(read) : -1;
        }
        assertEquals(SharedDataErrorCode.NO_DATA.getCode(), code);

        TestServer.<Void>await(h -> sharedData.put(MAP, "gone", "x", h));
        TestServer.<Void>await(h -> sharedData.remove(MAP, "gone", h));
        assertEquals(SharedDataErrorCode.NO_DATA.getCode(), TestServer.failureCode(TestServer.<String>call(h -> sharedData.getString(MAP, "gone", h))));

        // Removing the key first makes increase start from a missing key, which counts as 0. The
        // trace is 0+1=1, 1+5=6, 6-1=5, 5-3=2.
        TestServer.<Void>await(h -> sharedData.remove(MAP, "counter", h));
        assertEquals(1L, (long) TestServer.<Long>await(h -> sharedData.increase(MAP, "counter", h)));
        assertEquals(6L, (long) TestServer.<Long>await(h -> sharedData.increaseBy(MAP, "counter", 5L, h)));
        assertEquals(5L, (long) TestServer.<Long>await(h -> sharedData.decrease(MAP, "counter", h)));
        assertEquals(2L, (long) TestServer.<Long>await(h -> sharedData.decreaseBy(MAP, "counter", 3L, h)));
    }

    @Test
    public void c_sharedDataRejectsMissingKeysEmptyMapsAndWholeMapCallsOnRedis() throws Exception {
        SharedData sharedData = agent.sharedData;
        // A key that was never written fails with NO_DATA instead of yielding null.
        assertEquals(SharedDataErrorCode.NO_DATA.getCode(), TestServer.failureCode(TestServer.<JsonObject>call(h -> sharedData.getJsonObject(MAP, "never put", h))));
        assertEquals(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), TestServer.failureCode(TestServer.<Void>call(h -> sharedData.put("", "key", "v", h))));
        // Clearing a whole map and asking its size both fail with UNSUPPORTED_OPERATION on this
        // backend.
        assertEquals(SharedDataErrorCode.UNSUPPORTED_OPERATION.getCode(), TestServer.failureCode(TestServer.<Void>call(h -> sharedData.clear(MAP, h))));
        assertEquals(SharedDataErrorCode.UNSUPPORTED_OPERATION.getCode(), TestServer.failureCode(TestServer.<Integer>call(h -> sharedData.size(MAP, h))));
    }

    @Test
    public void d_mqttDeliversSubscribedMessagesUntilUnsubscribed() throws Exception {
        Mqtt mqtt = agent.mqtt;
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        // The marker topic is a sentinel. It is published right after "two", and its arrival is
        // taken as the point by which "two" would have come in if "first" were still subscribed.
        BlockingQueue<String> marker = new LinkedBlockingQueue<>();
        // The handler is kept in a variable because unsubscribe is given the same handler
        // instance. Test e shows that an unknown handler fails with NOT_SUBSCRIBED.
        Handler<AsyncResult<byte[]>> firstHandler = m -> first.add(new String(m.result(), StandardCharsets.UTF_8));
        TestServer.<Void>await(h -> mqtt.subscribe("services/first", firstHandler, h));
        TestServer.<Void>await(h -> mqtt.subscribe("services/marker", m -> marker.add(new String(m.result(), StandardCharsets.UTF_8)), h));

        // The message is sent at QoS 1 and not retained, so a later subscription does not receive
        // it again.
        otherClient.publish("services/first", "one".getBytes(StandardCharsets.UTF_8), 1, false);
        // poll returns null after 30 s, so a lost message fails the assert instead of hanging the
        // test.
        assertEquals("one", first.poll(30, TimeUnit.SECONDS));

        TestServer.<Void>await(h -> mqtt.unsubscribe("services/first", firstHandler, h));
        otherClient.publish("services/first", "two".getBytes(StandardCharsets.UTF_8), 1, false);
        otherClient.publish("services/marker", "after".getBytes(StandardCharsets.UTF_8), 1, false);
        assertEquals("after", marker.poll(30, TimeUnit.SECONDS));
        assertTrue(first.isEmpty());
    }

    @Test
    public void e_mqttRejectsUnknownHandlersAndEmptyTopics() throws Exception {
        Mqtt mqtt = agent.mqtt;
        // This fresh lambda was never subscribed, so unsubscribe fails even on a topic name.
        assertEquals(MqttErrorCode.NOT_SUBSCRIBED.getCode(), TestServer.failureCode(TestServer.<Void>call(h -> mqtt.unsubscribe("services/none", m -> { }, h))));
        // An empty topic fails with ILLEGAL_ARGUMENT.
        assertEquals(MqttErrorCode.ILLEGAL_ARGUMENT.getCode(), TestServer.failureCode(TestServer.<Void>call(h -> mqtt.publish("", new byte[] {1}, h))));
    }

    /**
     * The builder hands back its HttpRequestMessage through the handler, so the result is awaited.
     */
    private static HttpRequestMessage httpMessage(int port) throws Exception {
        return TestServer.await(h -> new HttpRequestMessage.HttpMessageBuilder(vertx).setHost("127.0.0.1").setPort(port).getInstance(h));
    }

    @Test
    public void f_httpClientReportsStatusBodyAndHeaders() throws Exception {
        HttpRequestMessage message = httpMessage(peer.actualPort());
        // The request is a GET with a null body and a timeout argument of 5000.
        HttpRequestResult ok = TestServer.await(h -> message.send("/ok", HttpMethod.GET, null, 5000L, h));
        assertTrue(ok.getSucceed());
        assertEquals("hello", new String(ok.getHttpBody(), StandardCharsets.UTF_8));
        assertEquals("yes", ok.getHttpHeaders().get("X-Peer"));

        // A 404 is still delivered as a result, not a failure. getSucceed is false and the status
        // code is kept.
        HttpRequestResult missing = TestServer.await(h -> message.send("/missing", HttpMethod.GET, null, 5000L, h));
        assertFalse(missing.getSucceed());
        assertEquals(404, missing.getHttpStatusCode());

        // The first close is awaited. The second close throws IllegalStateException at once
        // instead of reporting through a handler.
        TestServer.<Void>await(message::close);
        try {
            message.close();
            fail("a second close was accepted");
        } catch (IllegalStateException expected) {
            // the sender is closed once
        }
    }

    @Test
    public void g_httpClientFailuresCarryConnectionAndTimeoutCodes() throws Exception {
        // The test counts on nothing listening on local port 1, so the connection is refused.
        HttpRequestMessage refused = httpMessage(1);
        assertEquals(HttpRequestErrorCode.CONNECTION_EXCEPTION.getCode(), TestServer.failureCode(TestServer.<HttpRequestResult>call(h -> refused.send("/ok", HttpMethod.GET, null, 5000L, h))));

        HttpRequestMessage silent = httpMessage(peer.actualPort());
        // The peer never answers /silent, so the 100 timeout expires and the failure carries
        // REQUEST_TIMED_OUT.
        assertEquals(HttpRequestErrorCode.REQUEST_TIMED_OUT.getCode(), TestServer.failureCode(TestServer.<HttpRequestResult>call(h -> silent.send("/silent", HttpMethod.GET, null, 100L, h))));
    }
}
