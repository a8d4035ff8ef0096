/*
 * Exercises provisioning by starting the server from its shipped config, sending provisioning
 * messages over the event bus and checking both the JSON replies and the device folders under the
 * configured deploy path. The static provision helper builds a message on a Vert.x context, sends
 * it to the configured provisioning address and blocks until the reply arrives.
 * ProvisioningWithoutMapServiceTest reuses that helper with its own server. Tests run in name
 * order, so the a_ deploy of provDevice happens before the b_ requests that reuse the same device.
 */
package com.lge.clip.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lge.clip.TestServer;
import com.lge.clip.api.TestAgent;
import com.lge.clip.provisioning.message.ProvisioningMessage;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
/**
 * Provisioning requests sent over the event bus of the running server, with the map service
 * stand-in that the shipped config deploys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProvisioningTest {
    /**
     * Shared by every test and set once in startServer; each test relies on the same running
     * server.
     */
    private static Vertx vertx;
    private static JsonObject config;
    private static Path deployPath;

    @BeforeClass
    public static void startServer() throws Exception {
        config = TestServer.shippedConfig();
        // The deploy path is read from the provisioningConfig entry before the server starts, so
        // the deploy test can look for the device folder under it.
        deployPath = Paths.get(TestServer.verticle(config, "provisioningConfig").getString("deployPath"));
        vertx = TestServer.start(config);
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
    }

    /**
     * Package-visible and given its own vertx and config so that a test class running a different
     * server can send the same request. It returns the reply body, which the undeploy case in the
     * b_ test expects to be null.
     */
    static JsonObject provision(Vertx vertx, JsonObject config, String deviceId, String command, String kind) throws Exception {
        // ProvisioningMessage registers its codec when first used on a Vert.x context.
        ProvisioningMessage message = TestServer.onContext(vertx,
                () -> new ProvisioningMessage(deviceId, command, new JsonObject(), kind, 1L, "tx-" + deviceId));
        // await turns the callback-style send into a blocking call. The explicit type argument is
        // needed because the handler receives a Message whose body is a JsonObject.
        return TestServer.<io.vertx.core.eventbus.Message<JsonObject>>await(
                h -> vertx.eventBus().send(TestServer.address(config, "eventbusProvisioning"), message, h)).body();
    }

    private static JsonObject provision(String deviceId, String command, String kind) throws Exception {
        return provision(vertx, config, deviceId, command, kind);
    }

    @Test
    public void a_deployCreatesThePrivateSpaceAndAnswersTheMappedHost() throws Exception {
        JsonObject reply = provision("provDevice", "deploy", "lamp");
        // A successful deploy answers result 0. The host must equal the host in mapServiceConfig,
        // because the map service verticle answers every map request with the host from its own
        // config entry.
        assertEquals(0, (int) reply.getInteger("result"));
        assertEquals(TestServer.verticle(config, "mapServiceConfig").getString("host"), reply.getString("host"));
        // A successful deploy leaves a folder named after the device id under the deploy path.
        assertTrue(Files.isDirectory(deployPath.resolve("provDevice")));
    }

    @Test
    public void b_invalidRequestsAnswerTheirCodes() throws Exception {
        // An unknown command is expected to answer 36866, and a missing kind 36867. An undeploy of
        // this device is expected to reply with no body at all.
        assertEquals(36866, (int) provision("provDevice", "redeploy", "lamp").getInteger("result"));
        assertEquals(36867, (int) provision("provDevice", "deploy", null).getInteger("result"));
        assertNull(provision("provDevice", "undeploy", "lamp"));
    }

    @Test
    public void c_aDeviceThatStopsPingingIsUnmapped() throws Exception {
        // The agent below is expected to send an unmap request for a device that stays silent. The
        // interceptor captures that request and the reply sent back to it.
        String unmapAddress = TestServer.address(config, "eventbusUnmapService");
        CompletableFuture<String> replyAddress = new CompletableFuture<>();
        CompletableFuture<Object> reply = new CompletableFuture<>();
        CompletableFuture<Object> request = new CompletableFuture<>();
        // The interceptor sees every outbound message. The first branch records the unmap request
        // body and its reply address. The second branch picks up the message sent to that reply
        // address, which is the answer. delivery.next() must run for every message, or the unmap
        // request and its reply would never be delivered.
        vertx.eventBus().<Object>addOutboundInterceptor(delivery -> {
            if (unmapAddress.equals(delivery.message().address())) {
                request.complete(delivery.message().body());
                replyAddress.complete(delivery.message().replyAddress());
            } else if (replyAddress.isDone() && delivery.message().address().equals(replyAddress.getNow(null))) {
                reply.complete(delivery.message().body());
            }
            delivery.next();
        });

        // The agent's built-in ping is enabled with a short TTL of 50 and 2 retries. A mapped
        // device that never pings is therefore given up and unmapped.
        TestAgent testAgent = TestAgent.deploy(vertx, TestServer.commonConfig(config), new JsonObject()
                .put("agentKey", "pingAgent").put("BuiltInPingEnable", true).put("BuiltInPingTTL", 50).put("BuiltInPingRetry", 2));
        // The device is mapped but never pings, which starts the unmapping path.
        testAgent.agent.builtInEventHandler.mapDevice("silentDevice");

        // Each wait is capped at 30 seconds. The request must carry only the device id, and the
        // reply is the success answer.
        assertEquals(new JsonObject().put("deviceId", "silentDevice"), request.get(30, TimeUnit.SECONDS));
        assertEquals(new JsonObject().put("success", true), reply.get(30, TimeUnit.SECONDS));
    }
}
