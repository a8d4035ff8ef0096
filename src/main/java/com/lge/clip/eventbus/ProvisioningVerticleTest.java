/*
 * Deploys ProvisioningVerticle once and checks that a request routed to its provisioning address
 * gets a successful reply. Each test gets a fresh spy of FeatureRouter whose route is replaced
 * with a plain event-bus send. It also gets a mocked ClipBus whose address lookup returns the
 * config value for a key joined to the uuid. Tests run in name order and share one Vertx.
 */
package com.lge.clip.eventbus;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;

import com.lge.clip.api.ClipBus;
import com.lge.clip.provisioning.ProvisioningVerticle;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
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

/**
 * Test suite for {@link ProvisioningVerticle} and logic that related to it from outside.
 *
 */
@RunWith(VertxUnitRunner.class)
@Category(ProvisioningVerticleTest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProvisioningVerticleTest {

	@ClassRule
	public static final RunTestOnContext vertxRule = new RunTestOnContext();
	static Vertx sVertx;
	static JsonObject sAllConfig;
	static JsonObject sCommonConfig;

	@Mock
	ClipBus clipBus;

	@Mock
	Context testContext;

	FeatureRouter featureRouter;

	@BeforeClass
	public static void beforeClass(final TestContext context) {
		sVertx = vertxRule.vertx();

		try {

			// Deploy an instance of ProvisioningVerticle
			sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))),Charset.forName("UTF-8")));
			// The common config is copied and nested into the provisioning config, so the verticle
			// receives it under commonConfig.
			sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();
			JsonObject verticleConfig = sAllConfig.getJsonObject("verticlesConfig").getJsonObject("provisioningConfig").copy();
			verticleConfig.put("commonConfig", sCommonConfig);
			// Class setup completes only after deployment succeeds.
			sVertx.deployVerticle(ProvisioningVerticle.class.getName(), new DeploymentOptions().setConfig(verticleConfig),
					context.asyncAssertSuccess());
		} catch (IOException e) {
			e.printStackTrace();
			context.fail();
		}
	}

	/**
	 * Runs before every test and rebuilds the mocks, the spy and their stubs, so no stubbing
	 * carries over between tests.
	 */
	@Before
	public void before(final TestContext context) {
		MockitoAnnotations.initMocks(this);
		featureRouter = Mockito.spy(new FeatureRouter(sVertx.eventBus(), sCommonConfig, LoggerFactory.getLogger(this.getClass())));
		// Builds an address as the config value for the given key, an underscore and the uuid.
		Mockito.when(clipBus.getLocalEventBusAddress(anyString())).thenAnswer(new Answer<String>() {
			@Override
			public String answer(final InvocationOnMock invocation) throws Throwable {
				String eventBusProperty = (String)invocation.getArguments()[0];
				return sCommonConfig.getString(eventBusProperty) + "_" + sCommonConfig.getString("uuid");
			}
		});
		try {
			// Answers route(address, body, handler) by sending the body to the address and
			// converting the reply. A success gives a succeeded Future with the reply body, and a
			// failure gives a failed Future carrying only the cause's message.
			PowerMockito.when(featureRouter, "route", anyString(), any(), any()).
						then(new Answer<Void>() {
						@SuppressWarnings("unchecked")
						@Override
						public Void answer(final InvocationOnMock invocation) throws Throwable {
							Object[] arguments = invocation.getArguments();
							Handler<AsyncResult<Object>> replyHandler = (Handler<AsyncResult<Object>>)invocation.getArguments()[2];
							sVertx.eventBus().send((String)arguments[0], arguments[1],
								reply -> {
									if (reply.succeeded()) {
										replyHandler.handle(Future.succeededFuture(((Message<Object>)reply.result()).body()));
									} else {
										replyHandler.handle(Future.failedFuture(reply.cause().getMessage()));
									}
								});
							return null;
						}
					});
			// Prepare mock object
			PowerMockito.whenNew(ClipBus.class)
						.withArguments(any(), any(), any())
						.thenReturn(clipBus);
			// The mocked Context returns the whole config file.
			Mockito.when(testContext.config()).thenReturn(sAllConfig);
		} catch (Exception e) {
			e.printStackTrace();
			context.fail();
		}
	} // end of before()

	@After
	public void after(final TestContext context) {
	}

	/**
	 * Closes the shared Vertx after the last test.
	 */
	@AfterClass
	public static void afterClass(final TestContext context) {
		sVertx.close(context.asyncAssertSuccess());
	}

	@Test
	public void test01_provisioning_success(final TestContext context) {
		Async async = context.async();
		// The body is the four bytes of the text null.
		byte reqBody[] = "null".getBytes();
		// The address comes from the mocked lookup, and the call goes through the stubbed route.
		// The Async keeps the test open until the reply handler runs.
		featureRouter
			.route(clipBus.getLocalEventBusAddress("eventbusProvisioning"),
						reqBody, resp -> {
							if (resp.succeeded()) {
								async.complete();
							} else {
								context.fail();
							}
						});
	} // end of test01_provisioning_success
} // end of class
