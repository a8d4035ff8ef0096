/*
 * Runs the shared data API against the Hazelcast backend. The shipped config is switched to type
 * hazelcast, and a clustered Vert.x is started with a Hazelcast cluster manager held to loopback.
 * A test agent deployed on it supplies the SharedData client. The test checks put, typed get, size
 * and clear on one map, and checks that increase fails with UNSUPPORTED_OPERATION.
 */
package com.lge.clip.sharedData;

import static org.junit.Assert.assertEquals;

import com.hazelcast.config.Config;
import com.lge.clip.TestServer;
import com.lge.clip.api.SharedData;
import com.lge.clip.api.TestAgent;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Hazelcast shared data backend on a clustered Vert.x (a one-member cluster on this machine).
 */
public class HazelcastSharedDataTest {
    /**
     * One map name is used for every operation, so size and clear see the values that were put.
     */
    private static final String MAP = "hazelcastTestMap";
    private static Vertx vertx;
    private static SharedData sharedData;

    @BeforeClass
    public static void startServer() throws Exception {
        JsonObject config = TestServer.shippedConfig();
        // Setting JSON_SD_PROPERTIES in sharedDataConfig to type hazelcast selects the Hazelcast
        // backend when the shared data verticle starts.
        TestServer.verticle(config, "sharedDataConfig").put(SharedDataVerticle.JSON_SD_PROPERTIES, new JsonObject().put("type", "hazelcast"));
        // the one member stays on this machine: no multicast, loopback only
        HazelcastClusterManager clusterManager = new HazelcastClusterManager();
        // loadConfig gives the cluster manager's default Hazelcast config. It is edited and handed
        // back with setConfig before clusteredVertx runs, because the cluster forms from that
        // config.
        Config hazelcast = clusterManager.loadConfig();
        hazelcast.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        hazelcast.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        hazelcast.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
        clusterManager.setConfig(hazelcast);
        VertxOptions options = new VertxOptions().setClusterManager(clusterManager);
        // The event bus is also bound to loopback, so clustered messages stay on this machine.
        options.getEventBusOptions().setHost("127.0.0.1");
        // clusteredVertx completes asynchronously; await blocks until the cluster is up.
        // TestServer.start then deploys the config's verticles on that instance.
        vertx = TestServer.start(TestServer.<Vertx>await(h -> Vertx.clusteredVertx(options, h)), config);
        sharedData = TestAgent.deploy(vertx, TestServer.commonConfig(config), new JsonObject().put("agentKey", "hazelcastAgent")).agent.sharedData;
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
    }

    @Test
    public void mapsHoldValuesAndAreSizedAndClearedButDoNotCount() throws Exception {
        TestServer.<Void>await(h -> sharedData.put(MAP, "name", "value", h));
        TestServer.<Void>await(h -> sharedData.put(MAP, "json", new JsonObject().put("a", 1), h));
        assertEquals("value", TestServer.<String>await(h -> sharedData.getString(MAP, "name", h)));
        assertEquals(new JsonObject().put("a", 1), TestServer.<JsonObject>await(h -> sharedData.getJsonObject(MAP, "json", h)));
        // Two keys were put, so the map's size is 2.
        assertEquals(2, (int) TestServer.<Integer>await(h -> sharedData.size(MAP, h)));

        TestServer.<Void>await(h -> sharedData.clear(MAP, h));
        assertEquals(0, (int) TestServer.<Integer>await(h -> sharedData.size(MAP, h)));

        // call returns the AsyncResult instead of throwing, so failureCode can read the error code
        // of the failed increase.
        assertEquals(SharedDataErrorCode.UNSUPPORTED_OPERATION.getCode(),
                TestServer.failureCode(TestServer.<Long>call(h -> sharedData.increase(MAP, "counter", h))));
    }
}
