/*
 * Runs PahoMqttClientVerticle against a PowerMock-mocked MqttAsyncClient and drives it through its
 * event-bus publish, subscribe and unsubscribe addresses. beforeClass must stub client
 * construction before deploying the verticle, so that the verticle gets the mock instead of
 * reaching a broker. Each stubbed operation calls its action listener synchronously and succeeds
 * only when the topic is test-topic. successReq should therefore get a successful reply, and
 * failureReq, which differs only in its topic, a failed one. All tests share one Vertx instance
 * and one deployment.
 */
package com.lge.clip.eventbus;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;

import com.lge.clip.mq.PahoMqttClientVerticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

/**
 * Test suite for {@link PahoMqttClientVerticle} and logic that related to it from outside.
 *
 */
@RunWith(PowerMockRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PrepareForTest({MqttAsyncClient.class, PahoMqttClientVerticle.class, IMqttToken.class })
@Category(MqttClientVerticleTest.class)

public class MqttClientVerticleTest {

	// Provides the Vertx instance shared by every test and by the class-level setup and teardown.
	@ClassRule
	public static final RunTestOnContext vertxRule = new RunTestOnContext();
	static Vertx vertx;
	static JsonObject allConfig;
	static JsonObject commonConfig;
	static String testTopic = "test-topic";
	static byte[] testPayload = "test-payload".getBytes(Charset.forName("UTF-8"));
	static String testTransactionId =  "test-transactionId";
	static String testEventBusCallback = "test-eventbus-callback";
	static JsonObject successReq;
	static JsonObject failureReq;

	@Mock
	static MqttAsyncClient mqttClient;

	// Builds the two request bodies once; the copy is taken before the topic is changed, so
	// successReq keeps test-topic.
	private static void initReqJson() {
		successReq = new JsonObject();
		successReq.put("mqttTopic", testTopic);
		successReq.put("mqttPayload", testPayload);
		successReq.put("eventbusCallback", testEventBusCallback);
		successReq.put("txId", testTransactionId);
		failureReq = successReq.copy();
		failureReq.put("mqttTopic", "wrong-topic");
	}

	@BeforeClass
	public static void beforeClass(final TestContext context) {
		vertx = vertxRule.vertx();
		initReqJson();

		// Mock the mqtt client before the verticle gets deployed
		createMqttClientMock(context);

		try {
			// The config file path comes from the config system property; a missing property or an
			// unreadable file ends in the catch block and fails the setup.
			allConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))),Charset.forName("UTF-8")));
			commonConfig = allConfig.getJsonObject("commonConfig").copy();
			JsonObject verticleConfig = allConfig.getJsonObject("verticlesConfig").getJsonObject("messageQueueConfig").copy();
			verticleConfig.put("commonConfig", commonConfig);
			verticleConfig.put("useSubscribeConnections", true);
			DeploymentOptions options = new DeploymentOptions().setConfig(verticleConfig);
			// asyncAssertSuccess holds the class setup open until deployment finishes and fails it
			// if deployment fails.
			vertx.deployVerticle(PahoMqttClientVerticle.class.getName(), options,
					context.asyncAssertSuccess());
		} catch (Exception e) {
			e.printStackTrace();
			context.fail();
		}
	}

	@Before
	public void before(final TestContext context) {
		MockitoAnnotations.initMocks(this);
	}


	// Completes a stubbed MQTT call by invoking its listener. arguments[0] is the topic, and
	// paramIndex is where the IMqttActionListener sits in that call's argument list (5 for
	// publish, 3 for subscribe, 2 for unsubscribe). onFailure is given a null exception.
	private static void mqttClientAnswer(final InvocationOnMock invocation, final IMqttToken token, final int paramIndex) {
		Object[] arguments = invocation.getArguments();
		String topic = (String)arguments[0];
		IMqttActionListener callback = (IMqttActionListener)arguments[paramIndex];
		if (topic.equals(testTopic)) {
			callback.onSuccess(token);
		} else {
			callback.onFailure(token, null);
		}
	}

	private static void createMqttClientMock(final TestContext context) {
		PowerMockito.mockStatic(MqttAsyncClient.class);
		PowerMockito.mockStatic(IMqttToken.class);

		mqttClient = PowerMockito.mock(MqttAsyncClient.class);
		IMqttToken token = PowerMockito.mock(IMqttToken.class);

		try {
			// Any constructor call is stubbed to yield null, and the (String, String,
			// MqttClientPersistence) form stubbed next returns the shared mock instead.
			PowerMockito.whenNew(MqttAsyncClient.class)
					.withAnyArguments()
					.thenReturn(null);

			PowerMockito.whenNew(MqttAsyncClient.class)
					.withParameterTypes(String.class, String.class, MqttClientPersistence.class)
					.withArguments(any(), any(), any())
					.thenAnswer(new Answer<MqttAsyncClient>() {
						@Override
						public MqttAsyncClient answer(final InvocationOnMock invocation) throws Throwable {
							return mqttClient;
						}
					});

			// connect returns the token and waitForCompletion does nothing, so connecting finishes
			// at once without a broker.
			PowerMockito.doNothing().when(token, "waitForCompletion");
			PowerMockito.doReturn(token).when(mqttClient, "connect", any());
			PowerMockito.doNothing().when(mqttClient, "setCallback", any());
			PowerMockito.doReturn(null).when(token, "getTopics");
			PowerMockito.doReturn(0).when(token, "getMessageId");

			// publish has six parameters with the listener last, hence index 5 in
			// mqttClientAnswer; the delivery token returned is null.
			PowerMockito.when(mqttClient.publish(anyString(), (byte[])any(), anyInt(), anyBoolean(), any(),
					(IMqttActionListener)any())).thenAnswer(new Answer<IMqttDeliveryToken>() {
						@Override
						public IMqttDeliveryToken answer(final InvocationOnMock invocation) throws Throwable {
							mqttClientAnswer(invocation, token, 5);
							return (IMqttDeliveryToken)null;
						}
					});

			// subscribe's listener is its fourth argument, hence index 3.
			PowerMockito.when(mqttClient.subscribe(anyString(), anyInt(), any(), (IMqttActionListener)any())).
						thenAnswer(new Answer<IMqttToken>() {
						@Override
						public IMqttToken answer(final InvocationOnMock invocation) throws Throwable {
							mqttClientAnswer(invocation, token, 3);
							return (IMqttToken)null;
						}
					});

			// unsubscribe's listener is its third argument, hence index 2.
			PowerMockito.when(mqttClient.unsubscribe(anyString(), any(), (IMqttActionListener)any())).
			thenAnswer(new Answer<IMqttToken>() {
				@Override
				public IMqttToken answer(final InvocationOnMock invocation) throws Throwable {
					mqttClientAnswer(invocation, token, 2);
					return (IMqttToken)null;
				}
			});


			} catch (Exception e) {
			e.printStackTrace();
			context.fail();
		}
	}


	// Closes the shared Vertx, which undeploys the verticle, after all tests have run.
	@AfterClass
	public static void after(final TestContext context) {
		vertx.close(context.asyncAssertSuccess());
	}

	// An address is the config value for the given key joined to the instance uuid by an
	// underscore; e.g. a value of mqPublish and a uuid of u1 give mqPublish_u1.
	private String getEventBusAddress(final String eventType)
	{
		return commonConfig.getString(eventType) + "_" + commonConfig.getString("uuid");
	}

	// Sends one request and passes when the reply's success matches flagSuccess, so an expected
	// failure counts as a pass. The Async keeps the test open until the reply arrives.
	private void SendEventBus(final TestContext context, final String eventbusAddress, final Boolean flagSuccess) {
		Async async = context.async();
		JsonObject req;
		if (flagSuccess) {
			req = successReq;
		} else {
			req = failureReq;
		}

		vertx.eventBus().send(getEventBusAddress(eventbusAddress), req, reply -> {
			// On success cause() is null and the cast still works; on failure the message and code
			// are printed before the check.
			ReplyException err = (ReplyException) reply.cause();
			if (Objects.nonNull(err)) {
				System.out.println("Error: " + err.getMessage());
				System.out.println("Code : " + err.failureCode());
			}
			if (reply.succeeded() == flagSuccess) {
				async.complete();
			} else {
				context.fail();
			}
		});
	}

	// Each of the three operation addresses is tried once with successReq and once with
	// failureReq.
	@Test
	public void test01_publish_success(final TestContext context) {
		SendEventBus(context, "eventbusPublish", true);
	}

	@Test
	public void test02_publish_failure(final TestContext context) {
		SendEventBus(context, "eventbusPublish", false);
	}

	@Test
	public void test03_subscribe_success(final TestContext context) {
		SendEventBus(context, "eventbusSubscribe", true);
	}

	@Test
	public void test04_subscribe_failure(final TestContext context) {
		SendEventBus(context, "eventbusSubscribe", false);
	}

	@Test
	public void test05_unsubscribe_success(final TestContext context) {
		SendEventBus(context, "eventbusUnsubscribe", true);
	}

	@Test
	public void test06_unsubscribe_failure(final TestContext context) {
		SendEventBus(context, "eventbusUnsubscribe", false);
	}

} // end of class
