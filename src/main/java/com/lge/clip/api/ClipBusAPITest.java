/*
 * Tests ClipBus on a real Vert.x event bus. beforeClass loads the JSON config named by the
 * "config" system property once. before builds a new ClipBus for each test over that config, with
 * commonConfig merged in. One test checks how a local address is derived from a config property;
 * the other registers a handler through ClipBus and sends it a message directly.
 */
package com.lge.clip.api;

import com.lge.clip.util.indexlogger.IndexLoggerFactory;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(VertxUnitRunner.class)
@Category(ClipBusAPITest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClipBusAPITest {
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext();
    static final String EVENTBUS_JUNIT_CLIPBUS = "clipBusJUnit";

    static Vertx sVertx;
    static JsonObject sAllConfig;
    static JsonObject sCommonConfig;

    ClipBus clipBus;

    @BeforeClass
    public static void beforeClass(TestContext context) {
        sVertx = vertxRule.vertx();

        try {
            sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))),
                    Charset.forName("UTF-8")));
            sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();
        } catch (IOException e) {
            e.printStackTrace();
            context.fail();
        }
    }

    @Before
    public void before(TestContext context) {
        // mergeIn changes sAllConfig in place, copying commonConfig's keys to its top level; that
        // merged object is passed as the system config.
        clipBus = new ClipBus(sVertx.eventBus(), sAllConfig.mergeIn(sCommonConfig),
                IndexLoggerFactory.getLogger(ClipBusAPITest.class));
    }

    @AfterClass
    public static void afterClass(TestContext context) {
        sVertx.close(context.asyncAssertSuccess());
    }

    @Test
    public void test1_getLocalEventBusAddress(TestContext context) {
        String address = clipBus.getLocalEventBusAddress("eventbusExit");
        // The expected address is the property's value, an underscore and the uuid, e.g. "X_U" for
        // value X and uuid U.
        context.assertEquals(sCommonConfig.getString("eventbusExit") + "_" + sCommonConfig.getString("uuid"), address);
    }

    @Test
    public void test2_registerAndSendEventBus(TestContext context) {

        Async async = context.async();
        // The handler replies true and ends the first wait, proving the registration delivered the
        // message.
        clipBus.registerClipLocalEventBusHandler(EVENTBUS_JUNIT_CLIPBUS, (Message<Object> message) -> {
            message.reply(true);

            async.complete();
        });

        // A second Async makes the test wait for the sender's reply as well as for the handler.
        Async sendAsync = context.async();
        sVertx.eventBus().send(EVENTBUS_JUNIT_CLIPBUS, new JsonObject(),
                (AsyncResult<Message<Object>> result) -> {
                    // A failed send fails the test with its cause.
                    if (result.failed()) {
                        context.fail(result.cause());
                        return;
                    }
                    // The reply body is cast to boolean; only the true sent by the handler
                    // completes the wait.
                    boolean success = (boolean)result.result().body();
                    if (success) {
                        sendAsync.complete();
                    } else {
                        context.fail();
                    }
        });
    }
}
