/*
 * Exercises BuiltInEventHandler against a real Vert.x instance with PowerMock and Mockito doubles.
 * The test config is read once from the file named by the "config" system property. Before each
 * test, a spied FeatureRouter is rewired to forward routes over the real event bus, and ClipBus
 * addresses are built from that config. A test can therefore register a local consumer at the same
 * address the handler routes to and answer in place of the shared-data service. Tests run in name
 * order, and the handler is rebuilt for each one.
 */
package com.lge.clip.api;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.powermock.api.mockito.PowerMockito.mockStatic;

import com.lge.clip.router.FeatureRouter;
import com.lge.clip.sharedData.api.message.SharedDataGetMessage;
import com.lge.clip.util.indexlogger.IndexLoggerFactory;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;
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
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

@RunWith(PowerMockRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PrepareForTest({Storage.class, FeatureRouter.class, ClipAgentBase.class, Device.class})
@Category(BuiltInEventHandlerAPITest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuiltInEventHandlerAPITest {

    // Provides one Vert.x instance for the whole class and runs the tests on its context; it is
    // closed in afterClass.
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext();

    final static String CONF_TEST_VERTICLE = "testAgentConfig";

    // Copies of the handler's private event names, which must be kept equal to them by hand.
    final static String EVENT_VERSION_INFO = "builtInVersionInfo";
    final static String EVENT_TIMESYNC_RESP = "resp_timesync";
    final static String EVENT_CLOUD_PING = "BuiltInPing";

    static Vertx sVertx;

    static JsonObject sAllConfig;
    static JsonObject sCommonConfig;

    static String sDeviceId = "test1234";

    BuiltInEventHandler builtInEventHandler;

    @Mock
    ClipBus clipBus;

    @Mock
    Storage storage;

    @Mock
    ClipAgentBase agent;

    FeatureRouter featureRouter;

    Device device;

    @BeforeClass
    public static void beforeClass(TestContext context) {
        sVertx = vertxRule.vertx();

        try {
            // A read failure fails the class. commonConfig is copied, so later use of it is
            // detached from sAllConfig.
            sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))), Charset.forName("UTF-8")));
            sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();
        } catch (IOException e) {
            e.printStackTrace();
            context.fail();
        }
    }

    @Before
    public void before(TestContext context) {
        MockitoAnnotations.initMocks(this);

        // A real FeatureRouter wrapped in a spy, so route can be stubbed below while the object
        // keeps its other behaviour.
        featureRouter = spy(new FeatureRouter(sVertx.eventBus(), sCommonConfig, LoggerFactory.getLogger(getClass())));

        mockStatic(Device.class);
        device = PowerMockito.mock(Device.class);

        // unmap on the mocked agent does nothing, so an expired timer causes no real unmap
        // traffic.
        doNothing().when(agent).unmap(anyString());

        // Builds an address from the config value for the property, an underscore and the config
        // uuid. For example, property value A and uuid U give A_U, which the tests reuse to
        // register consumers.
        when(clipBus.getLocalEventBusAddress(anyString())).thenAnswer(new Answer<String>() {
            @Override
            public String answer(InvocationOnMock invocation) throws Throwable {
                String eventBusProperty = (String) invocation.getArguments()[0];

                return sCommonConfig.getString(eventBusProperty) + "_" + sCommonConfig.getString("uuid");
            }
        });

        try {
            // Device.on is stubbed to return the handler given as its second argument, so
            // registration works without a real device.
            PowerMockito.doAnswer(new Answer<Handler<JsonObject>>() {
                @Override
                public Handler<JsonObject> answer(InvocationOnMock invocation) throws Throwable {
                    Object[] arguments = invocation.getArguments();

                    return (Handler<JsonObject>)arguments[1];
                }
            }).when(device).on(anyString(), any());

            // Every route call is sent over the real event bus to the given address. A reply body
            // becomes a succeeded future, and a failure becomes a failed future carrying only the
            // cause message.
            PowerMockito.when(featureRouter, "route", anyString(), any(), any()).then(new Answer<Void>() {

                @Override
                public Void answer(InvocationOnMock invocation) throws Throwable {
                    Object[] arguments = invocation.getArguments();
                    Handler<AsyncResult<Object>> replyHandler = (Handler<AsyncResult<Object>>) invocation.getArguments()[2];

                    sVertx.eventBus().send((String)arguments[0], arguments[1], (AsyncResult<Message<Object>> result) -> {
                        if (result.succeeded()) {
                            replyHandler.handle(Future.succeededFuture(result.result().body()));
                        } else {
                            replyHandler.handle(Future.failedFuture(result.cause().getMessage()));
                        }
                    });

                    return null;
                }
            });

            // Any construction of ClipAgentBase inside the prepared classes yields the mocked
            // agent.
            PowerMockito.whenNew(ClipAgentBase.class).withAnyArguments().then(new Answer<ClipAgentBase>() {
                @Override
                public ClipAgentBase answer(InvocationOnMock invocation) throws Throwable {
                    return agent;
                }
            });

            // The verticle section named testAgentConfig serves as the handler config, with
            // commonConfig attached to it.
            JsonObject verticleConfig = sAllConfig.getJsonObject("verticlesConfig").getJsonObject(CONF_TEST_VERTICLE);
            verticleConfig.put("commonConfig", sCommonConfig);

            builtInEventHandler = new BuiltInEventHandler(sVertx, agent, clipBus, featureRouter, device, storage,
                    IndexLoggerFactory.getLogger(BuiltInEventHandlerAPITest.class),
                    verticleConfig);
        } catch (Exception e) {
            e.printStackTrace();
            context.fail();
        }
    }

    @AfterClass
    public static void afterClass(TestContext context) {
        sVertx.close(context.asyncAssertSuccess());
    }

    @Test
    public void test1_registerBuiltInHandlers(TestContext context) {
        builtInEventHandler.registerBuiltInHandlers();
        // Holds only if the test verticle config sets BuiltInPingEnable to true; otherwise no
        // undeploy timer is created.
        context.assertNotNull(builtInEventHandler.undeployTimer);
    }

    // Passes only if the configured TTL times retry is short enough for the timer to fire and
    // query shared data within this one-second limit.
    @Test(timeout = 1000)
    public void test4_undeployHandler(TestContext context) {
        final Async reqAsync = context.async();

        // Stands in for the shared-data service. It checks the map name, device id and Long value
        // type of the request sent by the expired timer.
        final MessageConsumer<Object> consumer = sVertx.eventBus().localConsumer(clipBus.getLocalEventBusAddress("eventbusSharedDataGet"), handler -> {
            SharedDataGetMessage req = (SharedDataGetMessage) handler.body();

            context.assertEquals(BuiltInEventHandler.MAP_DEVICE_ID_LAST_PING_TIME, req.getMapName());
            context.assertEquals(sDeviceId, req.getKey());
            context.assertEquals(Long.class, req.getValueType());

            // Replying 1000 epoch ms makes the device look long silent, so the handler takes the
            // unmap path, which the mocked agent absorbs.
            handler.reply(Long.valueOf(1000));
            reqAsync.complete();
        });

        builtInEventHandler.registerBuiltInHandlers();
        builtInEventHandler.mapDevice(sDeviceId);

        // Unregisters the consumer once the async completes, so it cannot answer requests in later
        // tests.
        reqAsync.handler((AsyncResult<Void> completion) -> {
            consumer.unregister();
        });
    }
}
