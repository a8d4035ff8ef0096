/*
 * Tests ClipAgentBase against a real Vert.x instance, with ClipBus and IndexLogger mocked through
 * PowerMock and FeatureRouter spied. beforeClass reads the JSON config file named by the "config"
 * system property once for all tests. before builds fresh mocks and stubs address lookup to return
 * "<commonConfig value>_<uuid>". It also replaces FeatureRouter.route with a plain event bus send
 * whose reply goes back to the caller's handler. Because the ClipBus constructor stub and the
 * context config stub are set before ClipAgentBase is built, the agent picks up the mock ClipBus
 * and the full config. Tests run in name order and wait on Async handles for event bus replies and
 * timer ticks.
 */
package com.lge.clip.api;

import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.indexlogger.IndexLogger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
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
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.when;

@RunWith(PowerMockRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PrepareForTest({IndexLogger.class, ClipBus.class, ClipAgentBase.class, FeatureRouter.class})
@Category(ClipAgentBaseAPITest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClipAgentBaseAPITest {
    // Supplies the shared Vert.x instance and runs each test on its context.
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext();

    // Key under "verticlesConfig" that selects the agent's own configuration block.
    static final String CONF_TEST_VERTICLE = "testAgentConfig";

    static Vertx sVertx;
    static JsonObject sAllConfig;
    static JsonObject sCommonConfig;

    static String sDeviceId = "test1234";
    static String sReqCommand = "BuiltInPing";
    static String sReqData = "req";

    @Mock
    ClipBus clipBus;

    @Mock
    Context testContext;

    @Mock
    IndexLogger logger;

    FeatureRouter featureRouter;

    ClipAgentBase agent;


    @BeforeClass
    public static void beforeClass(TestContext context) {
        sVertx = vertxRule.vertx();

        try {
            sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))),
                    Charset.forName("UTF-8")));
            // The common block is copied, so sCommonConfig and sAllConfig do not change each other
            // afterwards.
            sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();
        } catch (IOException e) {
            e.printStackTrace();
            context.fail();
        }
    }

    @Before
    public void before(TestContext context) {
        // Mocks are rebuilt for every test, so stubs and recorded calls do not carry over between
        // tests.
        MockitoAnnotations.initMocks(this);

        // A spy keeps the real FeatureRouter behaviour for every method except route, which is
        // stubbed below.
        featureRouter = Mockito.spy(new FeatureRouter(sVertx.eventBus(), sCommonConfig, LoggerFactory.getLogger(getClass())));

        when(clipBus.getLocalEventBusAddress(anyString())).thenAnswer(new Answer<String>() {
            @Override
            public String answer(InvocationOnMock invocation) throws Throwable {
                String eventBusProperty = (String)invocation.getArguments()[0];
                // For example, property "eventbusUnmapService" with value X and uuid U yields
                // "X_U", the same form ClipBusAPITest expects from the real ClipBus.
                return sCommonConfig.getString(eventBusProperty) + "_" + sCommonConfig.getString("uuid");
            }
        });

        doNothing().when(logger).debug(anyString(), anyString());

        try {
            // route(address, message, replyHandler) becomes a direct event bus send; a successful
            // reply passes only its body to the handler, and a failure passes a failed future
            // carrying just the cause's message.
            PowerMockito.when(featureRouter, "route", anyString(), any(), any()).then(new Answer<Void>() {
                @Override
                public Void answer(InvocationOnMock invocation) throws Throwable {
                    Object[] arguments = invocation.getArguments();
                    Handler<AsyncResult<Object>> replyHandler = (Handler<AsyncResult<Object>>)invocation.getArguments()[2];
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

            // Any `new ClipBus(...)` with three arguments in the prepared classes returns the
            // mock, so the agent uses the stubbed address lookup.
            PowerMockito.whenNew(ClipBus.class).withArguments(any(), any(), any()).thenReturn(clipBus);
            when(testContext.config()).thenReturn(sAllConfig);

            JsonObject verticleConfig = sAllConfig.getJsonObject("verticlesConfig").getJsonObject(CONF_TEST_VERTICLE);
            agent = new ClipAgentBase(sVertx, testContext, verticleConfig, featureRouter);

        } catch (Exception e) {
            e.printStackTrace();
            context.fail();
        }
    }

    @AfterClass
    public static void afterClass(TestContext context) {
        // The class-level Vert.x is closed once, after all tests, and the close must succeed.
        sVertx.close(context.asyncAssertSuccess());
    }

    @Test
    public void test3_getWorkspace(TestContext context) {
        // The workspace is the agent root path plus "/" plus the device id, e.g.
        // "<root>/test1234".
        context.assertEquals(agent.agentRootPath + "/" + sDeviceId, agent.getWorkspace(sDeviceId));
    }

    @Test
    public void test4_unmap(TestContext context) {
        Async reqAsync = context.async();
        // The consumer is registered on the same mocked address before unmap is called, so the
        // outgoing request is caught; it checks the deviceId, replies null and ends the wait.
        MessageConsumer<Object> consumer = sVertx.eventBus().localConsumer(clipBus
                .getLocalEventBusAddress("eventbusUnmapService"), (Message<Object> message) -> {
            JsonObject reqJson = (JsonObject)message.body();
            context.assertEquals(sDeviceId, reqJson.getString("deviceId"));
            message.reply(null);
            reqAsync.complete();
        });
        agent.unmap(sDeviceId);

        // Once the wait completes the consumer is removed, so it does not catch messages in later
        // tests.
        reqAsync.handler((AsyncResult<Void> completionHandler) -> {
            consumer.unregister();
        });
    }

    // A 500 ms one-shot timer must fire within the 700 ms limit, leaving 200 ms of margin.
    @Test(timeout = 700l)
    public void test5_setOneTimeTimer(TestContext context) {
        long delayTime = 500l;
        Async reqAsync = context.async();
        agent.setOneTimeTimer(delayTime, (timer) -> {
            reqAsync.complete();
        });
    }

    @Test(timeout = 1200l)
    public void test6_setPeriodicTimer(TestContext context) {
        long delayTime = 500l;
        // A count of two needs two ticks: at a 500 ms period the second comes near 1000 ms, inside
        // the 1200 ms limit.
        Async reqAsync = context.async(2);
        final long timerId = agent.setPeriodicTimer(delayTime, (timer) -> {
            reqAsync.countDown();
        });

        // After the second tick the periodic timer is cancelled so it stops firing into later
        // tests.
        reqAsync.handler((AsyncResult<Void> completionHandler) -> {
            agent.cancelTimer(timerId);
        });
    }
}
