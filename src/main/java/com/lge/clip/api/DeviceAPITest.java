/*
 * Exercises a Device built over a real Vert.x event bus, while its bus and routing collaborators
 * are Mockito mocks whose answers forward to that bus. Class setup loads the JSON config named by
 * the "config" system property and reads the common section and the publish-topic prefix and
 * suffix. Before each test, clipBus resolves logical address names through that config and turns
 * handler registrations into local consumers. featureRouter.route sends its message to the given
 * address and hands the reply back as an AsyncResult, and a spied real Mqtt is wired to both. Most
 * tests then listen on the resolved "eventbusPublish" address to see what the Device emitted.
 */
package com.lge.clip.api;

import com.lge.clip.mq.DeviceMessage;
import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.indexlogger.IndexLogger;
import com.lge.clip.util.indexlogger.IndexLoggerFactory;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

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
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

/**
 * Methods run in ascending name order, so test6_publishInvalidDeviceId runs before
 * test6_requestData because "p" sorts before "r".
 */
@RunWith(VertxUnitRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PrepareForTest({FeatureRouter.class, ClipBus.class, IndexLogger.class, Mqtt.class })
@Category(DeviceAPITest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceAPITest {

    // One Vert.x instance from this class rule is shared by every test, and afterClass closes it.
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext();

    // Agent key handed to Device; test1_on sends its raw request to this key followed by "_mqtt".
    final static String TEST_AGENT_KEY = "TESTSUITE_MODEL";
    final static String TEST_EVENT_COMMAND = "TEST_EVENT";
    final static String TEST_MESSAGE = "test message";
    final static long EVENTBUS_TIMEOUT = 5000;


    static final String EVENT_DEVICE_REBOOT = "dev_reboot";
    static final String EVENT_DEVICE_WRITE_DATA = "dev_wdata";
    static final String EVENT_DEVICE_REQUEST_DATA = "dev_rdata";

    // Filled in beforeClass from commonConfig.deviceMqttTopic.publishTopic; the tests expect the
    // MQTT topic to be prefix + device id + suffix.
    private static String sPubTopicPrefix;
    private static String sPubTopicSuffix;

    static Vertx sVertx;
    static JsonObject sAllConfig;
    static JsonObject sCommonConfig;

    // Target device Id
    static String sDeviceId = "test123";
    // Shared body for the publish tests; test2 expects the payload to be
    // DeviceMessage.makeClipMessage of exactly this object.
    static JsonObject sTestBodyJson = new JsonObject().put("data", "1234");

    Device device;

    // Recreated before each test by initMocks, so stubbing from one test does not carry into the
    // next.
    @Mock ClipBus clipBus;
    @Mock IndexLogger logger;
    @Mock FeatureRouter featureRouter;
    // A real Mqtt wrapped in a PowerMock spy, so its actual publish and subscribe logic runs
    // against the mocked clipBus and featureRouter.
    Mqtt mqtt;

    @BeforeClass
    public static void beforeClass(TestContext context) {
        sVertx = vertxRule.vertx();

        // Only IOException becomes a test failure here; a missing "config" property or a config
        // without the expected keys surfaces as a runtime exception instead.
        try {
            sAllConfig = new JsonObject(
                    new String(Files.readAllBytes(Paths.get(System.getProperty("config"))),
                            Charset.forName("UTF-8")));
            // Copied so that later changes to the common section cannot alter sAllConfig.
            sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();

            JsonObject sTopicConfig =
                    sCommonConfig.getJsonObject("deviceMqttTopic").getJsonObject("publishTopic");
            sPubTopicPrefix = sTopicConfig.getString("prefix");
            sPubTopicSuffix = sTopicConfig.getString("suffix");
        } catch (IOException e) {
            context.fail();
        }

    }

    @Before
    public void before(TestContext context) {
        MockitoAnnotations.initMocks(this);

        // clipBus mock
        Mockito.when(clipBus.getLocalEventBusAddress(Mockito.anyString())).thenAnswer(new Answer<String>() {
            @Override
            public String answer(InvocationOnMock invocation) throws Throwable {
                String eventBusProperty = (String)invocation.getArguments()[0];
                return sCommonConfig.getString(eventBusProperty) + "_"
                        + sCommonConfig.getString("uuid");
            }
        });

        // Turns handler registration into a real local consumer on the shared bus, so messages
        // sent to that address are actually delivered.
        Mockito.doAnswer(new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                Object[] arguments = invocation.getArguments();
                String address = (String) arguments[0];
                io.vertx.core.Handler<Message<Object>> handler =
                        (io.vertx.core.Handler<Message<Object>>) arguments[1];
                sVertx.eventBus().localConsumer(address, handler);
                return null;
            }
        }).when(clipBus).registerClipLocalEventBusHandler(Mockito.anyString(), Mockito.any());

        // Mqtt spy
        try {
            // Stubs route(address, message, replyHandler) to send the message over the real bus
            // and pass the reply body back as a successful AsyncResult<Boolean>. A failed send
            // becomes a failure carrying only the cause's message text, so no failure code
            // survives this path.
            PowerMockito.when(featureRouter, "route", Mockito.anyString(), Mockito.any(), Mockito.any())
                    .then(new Answer<Void>() {
                        @Override
                        public Void answer(InvocationOnMock invocation) throws Throwable {
                            Object[] arguments = invocation.getArguments();
                            io.vertx.core.Handler<AsyncResult<Boolean>> replyHandler =
                                    (io.vertx.core.Handler<AsyncResult<Boolean>>) invocation
                                    .getArguments()[2];
                            sVertx.eventBus().<Boolean>send((String)arguments[0],
                                    arguments[1], ret -> {
                                        AsyncResult<Message<Boolean>> result =
                                                (AsyncResult<Message<Boolean>>) ret;
                                        if (result.succeeded()) {
                                            replyHandler.handle(Future.succeededFuture(
                                                    result.result().body()));
                                        } else {
                                            replyHandler.handle(
                                                    Future.failedFuture(result.cause()
                                                            .getMessage()));
                                        }
                                    });
                            return null;
                        }
                    });

            mqtt = PowerMockito.spy(new Mqtt(clipBus, featureRouter));
        } catch (Exception e) {
            e.printStackTrace();
            context.fail();
        }

        // Device receives the mocks and the spied Mqtt, but a real logger from IndexLoggerFactory
        // rather than the logger mock.
        device = new Device(sVertx, clipBus,
                featureRouter,
                IndexLoggerFactory.getLogger(DeviceAPITest.class),
                sCommonConfig, TEST_AGENT_KEY, mqtt);
    }

    @After
    public void after(TestContext context) {

    }

    @AfterClass
    public static void afterClass(TestContext context) {
        // asyncAssertSuccess fails the run if closing the shared Vertx reports an error.
        sVertx.close(context.asyncAssertSuccess());
    }

    @Test
    public void test1_on(TestContext context) {
        Async async = context.async();

        // Passes when the handler registered for TEST_EVENT_COMMAND receives a packet whose data
        // equals TEST_MESSAGE; any other data fails the test.
        device.on(TEST_EVENT_COMMAND, ret -> {
            DeviceMessage packet = ret;
            if (Objects.equals(TEST_MESSAGE, packet.getData())) {
                async.complete();
            } else {
                context.fail();;
            }
        });

        final String JSON_COMMAND = "cmd";
        final String JSON_DATA = "data";

        JsonObject reqJson = new JsonObject();
        reqJson.put("deviceId", sDeviceId);
        reqJson.put("cmd", TEST_EVENT_COMMAND);
        reqJson.put("data", TEST_MESSAGE);

        // Raw request carrying deviceId, cmd and data, sent to the agent key followed by "_mqtt";
        // the test passes only if it reaches the on() callback above.
        sVertx.eventBus().send("TESTSUITE_MODEL_mqtt", reqJson);
    }


    @Test
    public void test2_publish(TestContext context) {
        Async async = context.async();

        // Replies true only when deviceId, the MQTT payload bytes and the topic all match, and
        // replies false and returns at the first mismatch. For prefix "p/" and suffix "/s", the
        // expected topic is "p/test123/s".
        MessageConsumer<Object> consumer = sVertx.eventBus().localConsumer(
                clipBus.getLocalEventBusAddress("eventbusPublish"), handler -> {
            JsonObject reqJson = (JsonObject)handler.body();
            boolean isSuccess = false;

            if (!Objects.equals(sDeviceId, reqJson.getString("deviceId"))) {
                handler.reply(isSuccess);
                return;
            }

            if (!Arrays.equals(DeviceMessage.makeClipMessage(sTestBodyJson),
                    reqJson.getBinary("mqttPayload"))) {
                handler.reply(isSuccess);
                return;
            }

            if (!Objects.equals(sPubTopicPrefix + sDeviceId + sPubTopicSuffix,
                    reqJson.getString("mqttTopic"))) {
                handler.reply(isSuccess);
                return;
            }

            isSuccess = true;
            handler.reply(isSuccess); // respond with true
        });

        // The callback outcome decides the test. The consumer is unregistered there because
        // point-to-point sends to an address with several consumers go to only one of them, so a
        // leftover consumer could take a later test's message.
        device.publish(sDeviceId, sTestBodyJson, ret->{
            AsyncResult<Void> result = ret;
            if(result.succeeded()) {
                async.complete();
            } else
                context.fail();

            consumer.unregister();
        });
    }

    @Test
    public void test3_send(TestContext context) {
        Async async = context.async();

        MessageConsumer<Object> consumer = sVertx.eventBus().localConsumer(
                clipBus.getLocalEventBusAddress("eventbusPublish"), handler -> {
            // Unlike test2, the expected payload wraps the body together with did, cmd and a type
            // value derived from the body.
            JsonObject packetJson = new JsonObject();
            packetJson.put("did", sDeviceId); // did
            packetJson.put("cmd", TEST_EVENT_COMMAND);
            packetJson.put("type",
                    DeviceMessage.DataType.getTypeValue(sTestBodyJson));
            packetJson.put("data", sTestBodyJson);

            JsonObject reqJson = (JsonObject)handler.body();
            boolean isSuccess = false;

            if (!Objects.equals(sDeviceId, reqJson.getString("deviceId"))) {
                handler.reply(isSuccess);
                return;
            }

            if (!Arrays.equals(DeviceMessage.makeClipMessage(packetJson),
                    reqJson.getBinary("mqttPayload"))) {
                handler.reply(isSuccess);
                return;
            }

            if (!Objects.equals(sPubTopicPrefix + sDeviceId + sPubTopicSuffix,
                    reqJson.getString("mqttTopic"))) {
                handler.reply(isSuccess);
                return;
            }

            isSuccess = true;
            handler.reply(isSuccess); // respond with true
        });

        // Both sends go out; the first has no callback and its outcome is ignored, and only the
        // second one's result completes the test.
        device.send(sDeviceId, TEST_EVENT_COMMAND, sTestBodyJson);

        device.send(sDeviceId, TEST_EVENT_COMMAND, sTestBodyJson, handler->{
            AsyncResult<Void> result = handler;
            if(result.succeeded()) {
                async.complete();
            } else
                context.fail();

            consumer.unregister();
        });

    }

    @Test
    public void test4_reboot(TestContext context) {
        Async async = context.async();

        // Any message at the publish address completes the test; its body is not checked and no
        // reply is sent.
        MessageConsumer<Object> consumer =
                sVertx.eventBus().localConsumer(
                clipBus.getLocalEventBusAddress("eventbusPublish"), handler -> {
            async.complete();
        });

        device.reboot(sDeviceId);
        // Unregisters the consumer once the async completes, so it cannot take messages meant for
        // later tests.
        async.handler(handler->{
            consumer.unregister();
        });

    }

    @Test
    public void test5_writeData(TestContext context) {

        String testKey = "key";
        String testValue = "value";
        Async async = context.async();

        // As in test4_reboot, only arrival at the publish address is checked, not the key or the
        // value.
        MessageConsumer<Object> consumer =
                sVertx.eventBus().localConsumer(
                clipBus.getLocalEventBusAddress("eventbusPublish"), handler -> {
            async.complete();
        });

        device.writeData(sDeviceId, testKey, testValue);
        async.handler(handler->{
            consumer.unregister();
        });

    }

    @Test
    public void test6_requestData(TestContext context) {

        String testKey = "key";
        Async async = context.async();

        // Only checks that a message reaches the publish address; the requested key is not
        // inspected.
        MessageConsumer<Object> consumer =
                sVertx.eventBus().localConsumer(
                clipBus.getLocalEventBusAddress("eventbusPublish"), handler -> {
            async.complete();
        });

        device.requestData(sDeviceId, testKey);
        async.handler(handler->{
            consumer.unregister();
        });
    }

    @Test
    public void test6_publishInvalidDeviceId(TestContext context) {
        Async async = context.async();

        MessageConsumer<Object> consumer = sVertx.eventBus().localConsumer(
                clipBus.getLocalEventBusAddress("eventbusPublish"), handler -> {
            JsonObject reqJson = (JsonObject)handler.body();
            boolean isSuccess = false;

            if (!Objects.equals(sDeviceId, reqJson.getString("deviceId"))) {
                handler.reply(isSuccess);
                return;
            }

            if (!Arrays.equals(DeviceMessage.makeClipMessage(sTestBodyJson),
                    reqJson.getBinary("mqttPayload"))) {
                handler.reply(isSuccess);
                return;
            }

            if (!Objects.equals(sPubTopicPrefix + sDeviceId + sPubTopicSuffix,
                    reqJson.getString("mqttTopic"))) {
                handler.reply(isSuccess);
                return;
            }

            isSuccess = true;
            handler.reply(isSuccess); // respond with true
        });

        // A null device id must fail with a ReplyException whose failureCode equals
        // ILLEGAL_ARGUMENT's code, 1; a cause of any other type would throw ClassCastException
        // inside this callback.
        device.publish(null, sTestBodyJson, ret -> {
            AsyncResult<Void> result = ret;
            context.assertTrue(result.failed());
            context.assertTrue(
                    ((ReplyException) result.cause()).failureCode() ==
                    DeviceErrorCode.ILLEGAL_ARGUMENT.getCode());

            consumer.unregister();
            async.complete();
        });
    }
}
