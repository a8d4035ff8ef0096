/*
 * Exercises RuntimeTest registration and deregistration of a sample test suite against a ClipAgent
 * verticle deployed on the rule's Vert.x instance. In mock mode, beforeClass loads the JSON
 * config, deploys the agent and builds RuntimeTest over a mocked ClipBus and FeatureRouter. before
 * then stubs those mocks so that routed calls become real event-bus sends. Both tests share the
 * static runtimeTest and the single test name, and they run in name order.
 */
package com.lge.clip.api;

import com.lge.clip.mq.PahoMqttClientVerticle;
import com.lge.clip.reference.AbstractRuntimeTestCase;
import com.lge.clip.reference.ClipAgent;
import com.lge.clip.reference.RuntimeTestItem;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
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

/**
 * PowerMock runs the class but hands execution to VertxUnitRunner, which is what lets each hook
 * and test take a TestContext.
 */
@RunWith(PowerMockRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PrepareForTest({ FeatureRouter.class, ClipBus.class, MqttAsyncClient.class, PahoMqttClientVerticle.class, IMqttToken.class })
@Category(RuntimeTestAPITest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RuntimeTestAPITest {
	@ClassRule
	public static final RunTestOnContext vertxRule = new RunTestOnContext();
	// Both tests register and deregister this one name with the same suite, so each test leaves
	// the name unregistered for the next.
	static final String sTestName = "sampleTest";
	static final AbstractRuntimeTestCase sTestSuite = new SampleTest();
	static Vertx sVertx;
	static JsonObject sAllConfig;
	static JsonObject sCommonConfig;
	Mqtt mqtt;
	MessageConsumer<Object> consumer;
	static MqttCallback subscribeCallback;
	static ClipBus clipBus;
	static FeatureRouter featureRouter;
	static RuntimeTest runtimeTest;
	// Static, so calling setIntegrationInstances before the class hooks run turns off every mock
	// setup below and leaves the supplied runtimeTest in use.
	static boolean useMock = true;

	// for using other context
	public RuntimeTestAPITest setIntegrationInstances(RuntimeTest runtimeTest) {
		useMock = false;
		RuntimeTestAPITest.runtimeTest = runtimeTest;
		return this;
	}

	@BeforeClass
	public static void beforeClass(TestContext context) {
		if (useMock) {
			sVertx = vertxRule.vertx();
			clipBus = Mockito.mock(ClipBus.class);
			featureRouter = Mockito.mock(FeatureRouter.class);
			try {
				// The config path comes from the system property config. commonConfig and
				// clipAgentConfig are copied, so adding commonConfig to the agent config leaves
				// sAllConfig unchanged.
				sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config")))));
				sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();
				JsonObject verticleConfig = sAllConfig.getJsonObject("verticlesConfig")
						.getJsonObject("clipAgentConfig").copy();
				verticleConfig.put("commonConfig", sCommonConfig);
				// asyncAssertSuccess makes the test context wait for deployment and fail the run
				// if ClipAgent does not start.
				sVertx.deployVerticle(ClipAgent.class.getName(), new DeploymentOptions().setConfig(verticleConfig),
						context.asyncAssertSuccess());
			} catch (IOException e) {
				e.printStackTrace();
				context.fail();
			} catch (Exception e) {
				e.printStackTrace();
				context.fail();
			}

			// Built as soon as the deploy call is issued, not after deployment completes.
			runtimeTest = new RuntimeTest(clipBus, featureRouter);
		}
	}

	@Before
	public void before(TestContext context) {
		if (useMock) {
			// Resolves an address as the commonConfig value for the property, then an underscore,
			// then the uuid; with eventbusSharedDataGet set to sd.get and uuid set to u1, the
			// result is sd.get_u1.
			Mockito.when(clipBus.getLocalEventBusAddress(Mockito.anyString())).thenAnswer(new Answer<String>() {
				@Override
				public String answer(InvocationOnMock invocation) throws Throwable {
					String eventBusProperty = (String) invocation.getArguments()[0];

					return sCommonConfig.getString(eventBusProperty) + "_" + sCommonConfig.getString("uuid");
				}

			});

			try {
				// For a non-null reply handler, route becomes a request on the event bus. A
				// successful reply is unwrapped to its message body, and a failure passes its
				// cause on.
				PowerMockito.when(
						featureRouter,
						"route",
						Mockito.anyString(),
						Mockito.any(),
						Mockito.any()).then(new Answer<Void>() {
							@Override
							public Void answer(InvocationOnMock invocation) throws Throwable {
								Object[] arguments = invocation.getArguments();
								Handler<AsyncResult<Object>> replyHandler = (Handler<AsyncResult<Object>>) invocation
										.getArguments()[2];
								sVertx.eventBus().send((String) arguments[0], arguments[1], res -> {
									if (Objects.isNull(replyHandler)) {
										return;
									}

									if (res.succeeded()) {
										replyHandler.handle(Future.succeededFuture(((Message<Object>) res.result()).body()));
									} else {
										replyHandler.handle(Future.failedFuture(res.cause()));
									}

								});
								return null;
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				context.fail();
			}
			try {
				// Stubbed after the general case, so a call whose handler is null matches this
				// stub and is sent without waiting for a reply.
				PowerMockito.when(
						featureRouter,
						"route",
						Mockito.anyString(),
						Mockito.any(),
						Mockito.isNull()).then(new Answer<Void>() {
							@Override
							public Void answer(InvocationOnMock invocation) throws Throwable {
								Object[] arguments = invocation.getArguments();
								sVertx.eventBus().send((String) arguments[0], arguments[1]);
								return null;
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				context.fail();
			}
		}
	}

	@After
	public void after(TestContext context) {
	}

	@AfterClass
	public static void afterClass(TestContext context) {
	}

	@Test
	public void test01_AsyncRegisterDeregister(TestContext context) {
		Async async = context.async();
		// Deregistration starts only inside the register callback, so both steps are checked in
		// order before async completes.
		runtimeTest.register(new RuntimeTestItem(sTestName, sTestSuite), registerResult -> {
			context.assertTrue(registerResult.succeeded());
			runtimeTest.deregister(sTestName, deregisterResult -> {
				context.assertTrue(deregisterResult.succeeded());
				async.complete();
			});
		});
	}

	@Test
	public void test02_SyncRegister(TestContext context) {
		Async async = context.async();
		// Registers through the overload without a handler, so nothing waits for registration;
		// only the deregister result is asserted.
		runtimeTest.register(new RuntimeTestItem(sTestName, sTestSuite));
		context.assertTrue(true);
		runtimeTest.deregister(sTestName, result -> {
			context.assertTrue(result.succeeded());
			async.complete();
		});

	}
}
