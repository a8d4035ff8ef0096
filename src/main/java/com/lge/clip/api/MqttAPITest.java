/*
 * Tests the Mqtt API's subscribe, unsubscribe and publish calls against a PahoMqttClientVerticle
 * deployed on Vert.x. When useMock is set, the Paho MqttAsyncClient is replaced by a PowerMock
 * mock. Before the class runs, the JSON file named by the "config" system property is read and the
 * verticle deployed. Before each test, mocked ClipBus and FeatureRouter objects forward Mqtt's
 * calls onto the event bus, so they reach the verticle. The mocked client's publish hands each
 * message straight to the callback captured from setCallback, so a subscriber gets what was
 * published without any broker. Tests run in name order.
 */
package com.lge.clip.api;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;

import com.lge.clip.mq.MqttErrorCode;
import com.lge.clip.mq.PahoMqttClientVerticle;
import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.HexDump;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.Repeat;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

@RunWith(PowerMockRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PrepareForTest({ FeatureRouter.class, ClipBus.class, MqttAsyncClient.class, PahoMqttClientVerticle.class,
        IMqttToken.class })
@Category(MqttAPITest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MqttAPITest {
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext(); // This rule manages a Vert.x context
                                                                             // and so
                                                                             // the lifecycle of the Vert.x
                                                                             // instance.

    private String pubString = "hello mqtt";
    // Each test appends the incremented topicIndex to this base, e.g. "test/mqtt/pubsub" and 1
    // give "test/mqtt/pubsub1".
    private String testTopicBase = "test/mqtt/pubsub";
    private int topicIndex = 0;

    Logger logger = LoggerFactory.getLogger("mqtttest");

    static Vertx sVertx;
    static JsonObject sAllConfig;
    static JsonObject sCommonConfig;
    Mqtt mqtt;
    MessageConsumer<Object> consumer;
    // Captured by the setCallback stub and invoked by the publish stub, so a subscribe callback
    // must have been set before any mocked publish delivers a message.
    static MqttCallback subscribeCallback;

    // for mocking
    ClipBus clipBus;
    FeatureRouter featureRouter;
    static MqttAsyncClient mqttClient;
    // Static, so once setIntegrationInstances clears it, the mock setup in every lifecycle method
    // is skipped for all later instances in the same class loader.
    static boolean useMock = true;

    // Lets an integration harness inject real instances in place of the mocks; it returns this so
    // calls can be chained.
    public MqttAPITest setIntegrationInstances(Mqtt mqtt, FeatureRouter featureRouter, ClipBus clipBus, Vertx vertx) {
        // for Integration test
        useMock = false;

        // for function
        this.mqtt = mqtt;
        this.clipBus = clipBus;
        this.featureRouter = featureRouter;
        sVertx = vertx;

        return this;
    }

    // Overrides the topic base and the published payload before delegating, so the tests run
    // against a caller-chosen topic and message.
    public MqttAPITest setIntegrationInstances(Mqtt mqtt, FeatureRouter featureRouter, ClipBus clipBus, Vertx vertx,
            String topic,
            String message) {
        // for debug option
        testTopicBase = topic;
        pubString = message;

        return setIntegrationInstances(mqtt, featureRouter, clipBus, vertx);
    }

    // createMqttClientMock runs before deployment so that the MqttAsyncClient the verticle
    // constructs is already the mock.
    @BeforeClass
    public static void beforeClass(TestContext context) {
        if (useMock) {
            sVertx = vertxRule.vertx();

            // mock PahoMqttClient
            createMqttClientMock(context);
            try {
                sAllConfig = new JsonObject(new String(
                        Files.readAllBytes(Paths.get(System.getProperty("config"))),
                        Charset.forName("UTF-8")));

                // The verticle config is the copied "pahoMqttClientConfig" section with
                // "commonConfig" embedded, so the verticle sees both without changing sAllConfig.
                sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();
                JsonObject verticleConfig = sAllConfig.getJsonObject("verticlesConfig").getJsonObject
                        ("pahoMqttClientConfig").copy();
                verticleConfig.put("commonConfig", sCommonConfig);

                // asyncAssertSuccess holds class setup until the deployment completes and fails
                // the run if it does not succeed.
                sVertx.deployVerticle(PahoMqttClientVerticle.class.getName(),
                        new DeploymentOptions().setConfig(verticleConfig), context.asyncAssertSuccess());
            } catch (IOException e) {
                e.printStackTrace();
                // A failure to read the config file fails the context, since no test can run
                // without the verticle.
                context.fail();
            }
        }
    }

    @Before
    public void before(TestContext context) {
        // Fresh mocks are built for each test, so stubs and consumers do not carry over between
        // tests.
        if (useMock) {
            // mock ClipBus
            clipBus = Mockito.mock(ClipBus.class);
            featureRouter = Mockito.mock(FeatureRouter.class);
            mqttClient = Mockito.mock(MqttAsyncClient.class);

            // Resolves an address as commonConfig's value for the property, then "_", then the
            // uuid, e.g. "exit" and "42" give "exit_42".
            Mockito.when(clipBus.getLocalEventBusAddress(anyString())).thenAnswer(invocation -> {
                String eventBusProperty = (String) invocation.getArguments()[0];
                return sCommonConfig.getString(eventBusProperty) + "_" + sCommonConfig.getString("uuid");
            });

            // mock FeatureRouter
            try {
                // The route stub sends the payload (argument 1) to the address (argument 0) and
                // adapts the event-bus reply for the handler (argument 2). On success the handler
                // gets the reply body; on failure it gets the cause, which tests 03 and 07 read as
                // a ReplyException failure code.
                PowerMockito.when(featureRouter, "route", anyString(), any(), any()).then(invocation -> {
                    Object[] arguments = invocation.getArguments();
                    Handler<AsyncResult<Object>> replyHandler = (Handler<AsyncResult<Object>>) invocation
                            .getArguments()[2];
                    logger.debug("-> [" + arguments[0] + "]");
                    logger.debug("arg: " + arguments[1]);
                    sVertx.eventBus().send((String) arguments[0], arguments[1],
                            result -> {
                                if (result.succeeded()) {
                                    replyHandler.handle(Future.succeededFuture(((io.vertx.core.eventbus.Message) result
                                            .result()).body()));
                                } else {
                                    replyHandler.handle(Future.failedFuture(result.cause()));
                                }
                            });
                    // route returns nothing, so the stub returns null after starting the send.
                    return null;
                });

                // Registers a real local consumer for Mqtt's handler, so messages the verticle
                // sends to that address reach Mqtt.
                PowerMockito.when(clipBus, "registerClipLocalEventBusHandler", anyString(), any()).then(invocation -> {
                    String address = (String) invocation.getArguments()[0];
                    Handler<io.vertx.core.eventbus.Message<byte[]>> replyHandler = (Handler<io.vertx.core.eventbus
                            .Message<byte[]>>) invocation.getArguments()[1];

                    MessageConsumer<byte[]> consumer = sVertx.eventBus()
                            .<byte[]> localConsumer(address, replyHandler);
                    return consumer;
                });

            } catch (Exception e) {
                e.printStackTrace();
                context.fail();
            }

            // Any request on the exit address fails the current test; the consumer is unregistered
            // in after.
            consumer = sVertx.eventBus()
                    .localConsumer(clipBus.getLocalEventBusAddress("eventbusExit"),
                            (message) -> {
                                context.fail("exit requested: " + message.body());
                            });

            // Built only after stubbing, so each of its calls goes through the stubs above.
            mqtt = new Mqtt(clipBus, featureRouter);
        }
    }

    @After
    public void after(TestContext context) {
        if (useMock) {
            // Drops this test's exit consumer so a later exit request cannot fail a finished test.
            consumer.unregister();
        }
    }

    @AfterClass
    public static void afterClass(TestContext context) {
        if (useMock) {
            // Closing the shared Vert.x instance also undeploys the verticle; asyncAssertSuccess
            // waits for the close.
            sVertx.close(context.asyncAssertSuccess());
        }
    }

    @Test
    public void test01_subscribe(TestContext context) {
        Async async = context.async();
        String testTopic = testTopicBase + ++topicIndex;

        Handler<AsyncResult<byte[]>> messageHandler = message -> {
            message.result();
        };

        // Passes once the subscribe result succeeds; the async handler then unsubscribes without a
        // result handler.
        mqtt.subscribe(testTopic, messageHandler, result -> {
            if (result.failed()) {
                context.fail(result.cause());
            } else {
                async.complete();
            }
        });

        async.handler(completionHandler -> {
            mqtt.unsubscribe(testTopic, messageHandler);
        });
    }

    @Test
    public void test02_publish(TestContext context) {
        Async async = context.async();
        String testTopic = testTopicBase + ++topicIndex;

        mqtt.publish(testTopic, pubString.getBytes(), result -> {
            if (result.failed()) {
                context.fail(result.cause());
            } else {
                async.complete();
            }
        });
    }

    @Test
    public void test03_subUnsubUnsub(TestContext context) {
        Async async = context.async();
        String testTopic = testTopicBase + ++topicIndex;

        Handler<AsyncResult<byte[]>> messageHandler = message -> {
            message.result();
        };

        // Subscribe, then unsubscribe, then unsubscribe again. Only the third call may fail, and
        // its cause must carry the NOT_SUBSCRIBED code. A success at that step fails the test.
        mqtt.subscribe(testTopic, messageHandler, result -> {
            if (result.failed()) {
                context.fail(result.cause());
            } else {
                mqtt.unsubscribe(testTopic, messageHandler, result2 -> {
                    if (result2.failed()) {
                        context.fail(result2.cause());
                    } else {
                        mqtt.unsubscribe(testTopic, messageHandler, result3 -> {
                            if (result3.failed()) {
                                // The cast assumes the failure arrives as a ReplyException from
                                // the event-bus reply.
                                context.assertTrue(((ReplyException) result3.cause()).failureCode() ==
                                        MqttErrorCode.NOT_SUBSCRIBED.getCode());
                                async.complete();
                            } else {
                                context.fail(result3.cause());
                            }
                        });
                    }
                });
            }
        });
    }

    // Runs three times, each within 7000 ms. The cleanup handler is set before subscribing, so the
    // topic is unsubscribed once the payload arrives.
    @Test(timeout = 7000)
    @Repeat(3)
    public void test04_subPub(TestContext context) {
        Async async = context.async();
        String testTopic = testTopicBase + ++topicIndex;

        Handler<AsyncResult<byte[]>> messageHandler = message -> {
            if (logger.isDebugEnabled()) {
                logger.debug(HexDump.dumpHexString(message.result()));
                // Logs the payload with topicIndex appended, not the topic.
                logger.debug(pubString + topicIndex);
            }
            context.assertTrue(Arrays.equals(message.result(), pubString.getBytes()));
            async.complete();
        };

        async.handler(completionHandler -> {
            mqtt.unsubscribe(testTopic, messageHandler);
        });

        mqtt.subscribe(testTopic, messageHandler, result -> {
            if (result.failed()) {
                context.fail(result.cause());
            } else {
                // Publishing only after the subscribe succeeds ensures the message handler is in
                // place when the mocked publish delivers the message.
                mqtt.publish(testTopic, pubString.getBytes(), result2 -> {
                    if (result2.failed()) {
                        context.fail(result2.cause());
                    }
                });
            }
        });
    }

    @Test
    public void test05_unsubPub(TestContext context) {
        Async async = context.async();
        String testTopic = testTopicBase + ++topicIndex;

        // Any delivery after unsubscribing fails the test.
        Handler<AsyncResult<byte[]>> messageHandler = message -> {
            logger.debug("Message Received");
            context.fail();
        };

        mqtt.subscribe(testTopic, messageHandler, result -> {
            if (result.failed()) {
                context.fail(result.cause());
            } else {
                mqtt.unsubscribe(testTopic, messageHandler, result2 -> {
                    if (result2.failed()) {
                        context.fail(result2.cause());
                    } else {
                        mqtt.publish(testTopic, pubString.getBytes(), result3 -> {
                            if (result3.failed()) {
                                context.fail(result3.cause());
                            }
                        });
                    }
                });
            }
        });

        // The test passes if no message has arrived 3000 ms after it starts.
        sVertx.setTimer(3000, id -> {
            async.complete();
        });
    }

    @Test
    public void test06_multipleSubPub(TestContext context) {
        // Two Async objects must both complete, so both handlers subscribed to one topic must each
        // receive the single publish.
        Async async = context.async();
        Async async2 = context.async();
        String testTopic = testTopicBase + ++topicIndex;

        Handler<AsyncResult<byte[]>> messageHandler = message -> {
            logger.debug("Message Received");
            context.assertTrue(Arrays.equals(message.result(), pubString.getBytes()));
            async.complete();
        };
        async.handler(completionHandler -> {
            mqtt.unsubscribe(testTopic, messageHandler);
        });

        Handler<AsyncResult<byte[]>> messageHandler2 = message -> {
            logger.debug("Message Received2");
            context.assertTrue(Arrays.equals(message.result(), pubString.getBytes()));
            async2.complete();
        };
        async2.handler(completionHandler -> {
            mqtt.unsubscribe(testTopic, messageHandler2);
        });

        mqtt.subscribe(testTopic, messageHandler, result -> {
            if (result.failed()) {
                context.fail(result.cause());
            } else {
                mqtt.subscribe(testTopic, messageHandler2, result2 -> {
                    if (result2.failed()) {
                        context.fail(result2.cause());
                    } else {
                        mqtt.publish(testTopic, pubString.getBytes(), result3 -> {
                            if (result3.failed()) {
                                context.fail(result3.cause());
                            }
                        });
                    }
                });
            }
        });
    }

    @Test
    public void test07_pubIllegalArgumentNullTopic(TestContext context) {
        Async async = context.async();

        // A null topic must be rejected with the ILLEGAL_ARGUMENT failure code.
        mqtt.publish(null, pubString.getBytes(), result -> {
            context.assertTrue(result.failed());
            context.assertTrue(((ReplyException) result.cause()).failureCode() ==
                    MqttErrorCode.ILLEGAL_ARGUMENT.getCode());
            System.out.println(result.cause());
            async.complete();
        });
    }

    // Builds the MqttAsyncClient mock the verticle will use. Every action completes at once with
    // success, and each returned token's wait returns immediately.
    private static void createMqttClientMock(TestContext context) {
        PowerMockito.mockStatic(MqttAsyncClient.class);
        PowerMockito.mockStatic(IMqttToken.class);

        MqttAPITest.mqttClient = PowerMockito.mock(MqttAsyncClient.class);

        IMqttToken token = PowerMockito.mock(IMqttToken.class);

        try {
            // Returning null at once lets any wait on a token, such as the one connect returns,
            // finish without blocking.
            PowerMockito.when(token, "waitForCompletion").thenAnswer(new Answer<Void>() {
                @Override
                public Void answer(InvocationOnMock invocation) throws Throwable {
                    return null;
                }
            });

            PowerMockito.when(MqttAPITest.mqttClient.connect(any()))
                    .thenAnswer(new Answer<IMqttToken>() {
                        @Override
                        public IMqttToken answer(InvocationOnMock invocation) throws Throwable {
                            return token;
                        }
                    });
            // Treats the third argument as a Vert.x completion handler and completes it with
            // success before returning the token.
            PowerMockito.when(MqttAPITest.mqttClient.subscribe(anyString(), anyInt(), any(), any()))
                    .thenAnswer(new Answer<IMqttToken>() {
                        @Override
                        public IMqttToken answer(InvocationOnMock invocation) throws Throwable {
                            Object[] arguments = invocation.getArguments();
                            Handler<AsyncResult<Void>> completionHandler = (Handler<AsyncResult<Void>>) arguments[2];
                            completionHandler.handle(Future.succeededFuture());
                            return token;
                        }
                    });
            // For unsubscribe the completion handler is the second argument.
            PowerMockito.when(MqttAPITest.mqttClient.unsubscribe(anyString(), any(), any()))
                    .thenAnswer(new Answer<IMqttToken>() {
                        @Override
                        public IMqttToken answer(InvocationOnMock invocation) throws Throwable {
                            Object[] arguments = invocation.getArguments();
                            Handler<AsyncResult<Void>> completionHandler = (Handler<AsyncResult<Void>>) arguments[1];
                            completionHandler.handle(Future.succeededFuture());
                            return token;
                        }
                    });
            // Delivers the payload to the captured subscribe callback before completing the
            // handler in argument 4, so subscribers see the message before publish reports
            // success.
            PowerMockito.when(MqttAPITest.mqttClient.publish(anyString(), (byte[]) any(), anyInt(), anyBoolean(), any(),
                    any())).thenAnswer(new Answer<IMqttDeliveryToken>() {
                        @Override
                        public IMqttDeliveryToken answer(InvocationOnMock invocation) throws Throwable {
                            Object[] arguments = invocation.getArguments();
                            Handler<AsyncResult<Void>> completionHandler = (Handler<AsyncResult<Void>>) arguments[4];
                            subscribeCallback.messageArrived((String) arguments[0],
                                    new MqttMessage((byte[]) arguments[1]));
                            completionHandler.handle(Future.succeededFuture());
                            return null;
                        }
                    });

            // Keeps only a callback whose class simple name is "MqttSubscribeCallback"; any other
            // callback is ignored.
            PowerMockito.when(MqttAPITest.mqttClient, "setCallback", any()).thenAnswer(new Answer<Void>() {

                @Override
                public Void answer(InvocationOnMock invocation) throws Throwable {
                    Object[] arguments = invocation.getArguments();
                    if (Objects.equals(arguments[0].getClass().getSimpleName(), "MqttSubscribeCallback")) {
                        subscribeCallback = (MqttCallback) arguments[0];
                    }
                    return null;
                }
            });

            // Any constructor call gives null, except the three-argument (String, String,
            // MqttClientPersistence) form stubbed next, which gives the shared mock.
            PowerMockito.whenNew(MqttAsyncClient.class).withAnyArguments().thenReturn(null);
            PowerMockito.whenNew(MqttAsyncClient.class).withParameterTypes(String.class, String.class,
                    MqttClientPersistence.class)
                    .withArguments(any(), any(),
                            any())
                    .thenAnswer(new Answer<MqttAsyncClient>() {
                        @Override
                        public MqttAsyncClient answer(InvocationOnMock invocation) throws Throwable {
                            return mqttClient;
                        }
                    });

        } catch (Exception e1) {
            e1.printStackTrace();
            context.fail();
        }
    }
}
