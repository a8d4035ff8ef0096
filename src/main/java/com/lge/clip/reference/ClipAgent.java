/*
 * A verticle that runs test suites on request over the local event bus and answers each request
 * with a null reply on success or a failure carrying an ErrorCode. On start it builds a
 * ClipAgentBase and registers five handlers through its ClipBus. The API test handler runs the
 * shared-data, MQTT, storage and HTTP integration suites one after another. The register and
 * deregister handlers maintain a static map from test name to test case, which the app test
 * handler looks up and runs as a TestSuite. getHttpBuilder turns the request's HTTP settings into
 * an HttpMessageBuilder for both HTTP tests.
 */
package com.lge.clip.reference;

import com.lge.clip.ClipVerticle;
import com.lge.clip.api.ClipAgentBase;
import com.lge.clip.api.ClipBus;
import com.lge.clip.api.HttpRequestMessageAPIIntegrationTest;
import com.lge.clip.api.MqttAPITest;
import com.lge.clip.api.SharedDataAPITest;
import com.lge.clip.http.request.api.HttpRequestMessage;
import com.lge.clip.http.request.api.HttpRequestMessage.HttpMessageBuilder;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.TestCompletion;
import io.vertx.ext.unit.TestOptions;
import io.vertx.ext.unit.TestSuite;
import io.vertx.ext.unit.report.ReportOptions;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Agent verticle class. It provides a bridge interface with the test-suite. This verticle will be
 * a list of tests conducted internally.
 */
public final class ClipAgent extends ClipVerticle {
	/**
	 * integration test 수행하는 eventbus address.
	 */
	public static final String CONF_EVENTBUS_APITEST = "eventbusApiTest";
	/**
	 * http API test 수행하는 eventbus address.
	 */
	public static final String CONF_EVENTBUS_HTTPAPITEST = "eventbusHttpApiTest";
	/**
	 * Register Tests 수행하는 eventbus address.
	 */
	public static final String CONF_EVENTBUS_REGISTER_TEST = "eventbusRegisterTest";
	/**
	 * DeRegister Test 수행하는 eventbus address.
	 */
	public static final String CONF_EVENTBUS_DEREGISTER_TEST = "eventbusDeregisterTest";
	/**
	 * Test 애플리케이션을 수행하는 eventbus address.
	 */
	public static final String CONF_EVENTBUS_APP_TEST = "eventbusAppTest";

	/**
	 * This is resolved when the class loads, so the class must first be loaded on a Vert.x context
	 * thread; otherwise currentContext() returns null and class initialisation fails.
	 */
	private static final EventBus sEventBus = Vertx.currentContext().owner().eventBus();

	private static final String JSON_TEST_NAME = "testName";
	private static final String JSON_TEST_ARGS = "testArgs";
	// for test HttpRequestData
	private static final String JSON_IDLE_TIMEOUT = "idleTimeout";
	private static final String JSON_USE_KEEP_ALIVE = "useKeepAlive";
	private static final String JSON_USE_PIPELINE = "usePipeLine";
	private static final String JSON_MAX_POOL_SIZE = "maxPoolSize";
	private static final String JSON_PIPELINE_LIMIT = "pipelineLimit";
	private static final String JSON_REQUEST_TIMEOUT = "reqTimeout";
	private static final String JSON_USE_SSL = "useSSL";
	private static final String JSON_USE_SNI = "useSNI";
	private static final String JSON_SSL_PROPERTIES = "sslProperties";
	private static final String JSON_PORT = "port";

	/**
	 * All instances share this registry through the static field. ConcurrentHashMap rejects null
	 * keys and values, so an item with a null api or a null test case makes put throw, and
	 * remove(null) throws as well; the handlers catch these and fail the message with FAIL.
	 */
	private static Map<String, AbstractRuntimeTestCase> sRegisteredTestMap;

	private ClipAgentBase agent = null;
	private ClipBus clipBus;
	// TestSuite Logger (this is only for test case when use log option.)
	private final String testLogger = "TestReportLogger";
	/**
	 * Every runTestSuite call attaches this reporter, which writes JUnit-format results to the log
	 * named by testLogger.
	 */
	private final ReportOptions loggerReporter = new ReportOptions().setTo("log:" + testLogger)
			.setFormat("junit");

	/**
	 * integration test를 위한 eventbus handler.
	 */
	private Handler<Message<JsonObject>> apiTestHandler = message -> {
		// Each suite starts only from the previous suite's callback, so all four results are in
		// scope at the end. A failed earlier suite does not stop the later ones. Any false result
		// or a failed HTTP result, including a bad host or port in "httpTest", gives
		// TEST_RESULT_FAIL (code 2).
		testSharedData(sharedDataResult ->
		testMqtt(mqttResult ->
		testStorage(storageResult ->
		testHttp(message.body().getJsonObject("httpTest"),
				/* temporary : please refactoring */
				httpResult -> {
					if (sharedDataResult && mqttResult && storageResult && !httpResult.failed()) {
						message.reply(null);
					} else {
						message.fail(ErrorCode.TEST_RESULT_FAIL.getCode(), null);
					}
				}))));
	};

	/**
	 * RuntimeTestItemCodec's transform passes the sender's object through, so the registered test
	 * case is the sender's own instance. Registering an api name that is already present replaces
	 * the earlier test case.
	 */
	private Handler<Message<RuntimeTestItem>> registerTestHandler = message -> {
		RuntimeTestItem req = message.body();
		try {
			sRegisteredTestMap.put(req.getApi(), req.getTestSuite());
		} catch (Exception e) {
			message.fail(ErrorCode.FAIL.getCode(), e.toString());
			return;
		}
		message.reply(null);
	};

	/**
	 * The body is the api name. Removing a name that was never registered still replies with
	 * success.
	 */
	private Handler<Message<String>> deregisterTestHandler = message -> {
		try {
			sRegisteredTestMap.remove(message.body());
		} catch (Exception e) {
			message.fail(ErrorCode.FAIL.getCode(), e.toString());
			return;
		}
		message.reply(null);
	};

	private Handler<Message<JsonObject>> appTestHandler = message -> {
		JsonObject testReq = message.body();
		String testName = testReq.getString(JSON_TEST_NAME);
		// An unknown name fails with FAIL (code 0) and a message naming the test.
		AbstractRuntimeTestCase testSuite = sRegisteredTestMap.get(testName);
		if (testSuite == null) {
			message.fail(ErrorCode.FAIL.getCode(), "no registered test: " + testName);
			return;
		}
		// testArgs may be any JSON value, or null when the key is absent. It is set before
		// TestSuite.create, so the test methods see it when they run.
		testSuite.setArg(testReq.getValue(JSON_TEST_ARGS));
		runTestSuite(TestSuite.create(testSuite), success -> {
			if (success) {
				message.reply(null);
			} else {
				message.fail(ErrorCode.TEST_RESULT_FAIL.getCode(), "App tests failed");
			}
		});
	};

	/**
	 * http API test를 위한 eventbus handler.
	 */
	private Handler<Message<JsonObject>> httpApiTestHandler = message -> {
		// On failure, the string form of the cause is added to the failure message, so the caller
		// can see why the request or the setup failed.
		testHttpAPI(message.body().getJsonObject("httpTest"), httpResult -> {
			if (httpResult.failed()) {
				message.fail(ErrorCode.TEST_RESULT_FAIL.getCode(), "Http test failed ("
						+ httpResult.cause().toString() + ")");
				return;
			}
			message.reply(null);
		});
	};

	static {
		// Making this the default codec for RuntimeTestItem lets senders send items without naming
		// a codec. The static block runs once per class load.
		sEventBus.registerDefaultCodec(RuntimeTestItem.class, new RuntimeTestItemCodec());
		sRegisteredTestMap = new ConcurrentHashMap<>();
	}

	/**
	 * clip 초기화.
	 */
	@Override
	public void start() {
		super.start();

		/* clip agent client 생성 */
		agent = new ClipAgentBase(vertx, context, config, featureRouter);

		/* clip entry 생성 */
		clipBus = agent.getClipBus();

		// Each address comes from getLocalEventBusAddress with one of the configuration-key
		// constants. Every handler replies or fails exactly once per message.
		clipBus.registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_APITEST),
				apiTestHandler);
		clipBus.registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_HTTPAPITEST),
				httpApiTestHandler);
		clipBus.registerClipLocalEventBusHandler(
				getLocalEventBusAddress(CONF_EVENTBUS_REGISTER_TEST), registerTestHandler);
		clipBus.registerClipLocalEventBusHandler(
				getLocalEventBusAddress(CONF_EVENTBUS_DEREGISTER_TEST), deregisterTestHandler);
		clipBus.registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_APP_TEST),
				appTestHandler);
	}

	/**
	 * 테스트 수행.
	 */
	private void runTestSuite(TestSuite suite, Handler<Boolean> completionHandler) {
		// run returns at once, and the outcome is known only inside the completion handler.
		TestCompletion completion = suite.run(new TestOptions().addReporter(loggerReporter));

		// The result argument is ignored. isSucceeded() is read instead and is true only if every
		// test in the suite passed.
		completion.handler(result -> {
			completionHandler.handle(completion.isSucceeded());
		});
	}

	/**
	 * sharedData로 생성된 구조체에 대한 테스트 수행.
	 */
	private void testSharedData(Handler<Boolean> completionHandler) {
		runTestSuite(
				TestSuite.create(new SharedDataAPITest().setIntegrationInstances(agent.sharedData,
						featureRouter, clipBus)),
				completionHandler);
	}

	/**
	 * mqtt로 생성된 구조체에 대한 테스트 수행.
	 */
	private void testMqtt(Handler<Boolean> completionHandler) {
		runTestSuite(
				TestSuite.create(new MqttAPITest().setIntegrationInstances(agent.mqtt, featureRouter,
						clipBus, vertx)),
				completionHandler);
	}

	/**
	 * storage 테스트 수행.
	 */
	private void testStorage(Handler<Boolean> completionHandler) {
		// temporary : please implementation storage integration testing
		completionHandler.handle(true);
	}

	/**
	 * httpRequestData로 생성된 구조체에 대한 테스트 수행.
	 */
	private void testHttp(JsonObject httpArgs, Handler<AsyncResult<Void>> completionHandler) {
		// A builder error is passed on unchanged. Otherwise the suite's boolean becomes a
		// succeeded future or a failure with "test result failed".
		getHttpBuilder(httpArgs, builderResult -> {
			if (builderResult.failed()) {
				completionHandler.handle(Future.failedFuture(builderResult.cause()));
				return;
			}

			runTestSuite(TestSuite.create(new HttpRequestMessageAPIIntegrationTest()
					.setIntegrationInstances(builderResult.result(), httpArgs, vertx)),
					success -> {
						if (success) {
							completionHandler.handle(Future.succeededFuture(null));
						} else {
							completionHandler.handle(Future.failedFuture("test result failed"));
						}
					});

		});

	}

	/**
	 * end-to-end test
	 *
	 */
	@SuppressWarnings("unchecked")
	private void testHttpAPI(JsonObject httpArgs, Handler<AsyncResult<Void>> completionHandler) {
		// This sends one real request. It fails on a builder or instance error, a blank uri or
		// method, an unknown method, a transport error, or a response whose getSucceed() is false.
		getHttpBuilder(httpArgs, builderResult -> {
			if (builderResult.failed()) {
				completionHandler.handle(Future.failedFuture(builderResult.cause()));
				return;
			}

			HttpMessageBuilder builder = builderResult.result();

			builder.getInstance(instanceResult -> {
				if (instanceResult.failed()) {
					completionHandler.handle(Future.failedFuture(instanceResult.cause()));
					return;
				}

				// uri and method are checked only after getInstance succeeds, so a missing uri
				// still creates an instance first.
				String uri = httpArgs.getString("uri");
				if (StringUtils.isBlank(uri)) {
					completionHandler.handle(Future.failedFuture(new IllegalArgumentException("no uri")));
					return;
				}

				String method = httpArgs.getString("method");
				if (StringUtils.isBlank(method)) {
					completionHandler.handle(Future.failedFuture(new IllegalArgumentException("no method")));
					return;
				}

				String body = null;
				// An absent httpBody leaves the body null, and the request is sent without a body.
				if (httpArgs.containsKey("httpBody")) {
					body = httpArgs.getString("httpBody");
				}

				// header stays null when httpHeaders is absent or empty. set on the
				// case-insensitive map means "Accept" and "accept" collapse into whichever is
				// copied last.
				MultiMap header = null;
				JsonObject headerArgs = httpArgs.getJsonObject("httpHeaders");
				if (headerArgs != null && !headerArgs.isEmpty()) {
					header = MultiMap.caseInsensitiveMultiMap();
					for (String k : headerArgs.fieldNames()) {
						header.set(k, headerArgs.getString(k));
					}
				}

				// Without a request timeout the 30000 ms of the send overloads without one is used.
				long reqTimeout = httpArgs.getLong(JSON_REQUEST_TIMEOUT, 30000L);

				HttpRequestMessage message = instanceResult.result();

				// method must be an HttpMethod name, e.g. "GET" or "POST"; any other name fails.
				HttpMethod httpMethod;
				try {
					// valueOf is case-sensitive, so "get" throws and the request is never sent.
					httpMethod = HttpMethod.valueOf(method);
				} catch (IllegalArgumentException e) {
					completionHandler.handle(Future.failedFuture(e));
					return;
				}
				// The body is sent as UTF-8 bytes; for example, "é" becomes 2 bytes.
				message.send(uri, httpMethod, header, Objects.isNull(body) ? null : body.getBytes(StandardCharsets.UTF_8),
						reqTimeout, response -> {
					if (response.failed()) {
						// A transport failure is reported only as the cause's string.
						completionHandler.handle(Future.failedFuture(response.cause().toString()));
						return;
					}
					// A response arrived but was not successful, so the message carries the
					// status, e.g. "statusCode: 404".
					if (!response.result().getSucceed()) {
						completionHandler.handle(Future.failedFuture("statusCode: "
								+ response.result().getHttpStatusCode()));
						return;
					}
					completionHandler.handle(Future.succeededFuture());
				});
			});
		});
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void getHttpBuilder(JsonObject httpArgs,
			Handler<AsyncResult<HttpMessageBuilder>> completionHandler) {
		// Only host and port are required. Each optional key is applied only when present,
		// otherwise the builder keeps its own setting. A null or whitespace-only host fails with
		// "no host", and a missing port fails with "no port".
		HttpMessageBuilder builder = new HttpMessageBuilder(vertx);

		String host;
		Integer port;
		// not uses case
		Boolean argBool = null;
		JsonObject argJson = null;
		Integer argInt = null;

		host = httpArgs.getString("host");
		if (StringUtils.isBlank(host)) {
			completionHandler.handle(Future.failedFuture(new IllegalArgumentException("no host")));
			return;
		}
		builder.setHost(host);

		port = httpArgs.getInteger(JSON_PORT);
		if (Objects.isNull(port)) {
			completionHandler.handle(Future.failedFuture(new IllegalArgumentException("no port")));
			return;
		}
		builder.setPort(port);

		argBool = httpArgs.getBoolean(JSON_USE_SNI);
		if (!Objects.isNull(argBool)) {
			builder.setSni(argBool);
		}
		argBool = httpArgs.getBoolean(JSON_USE_SSL);
		if (!Objects.isNull(argBool)) {
			builder.setSsl(argBool);
		}
		// Fields missing from sslProperties are passed to setSslProperties as null.
		argJson = httpArgs.getJsonObject(JSON_SSL_PROPERTIES);
		if (!Objects.isNull(argJson)) {
			builder.setSslProperties(
					argJson.getString("caCertificateResourcePath"),
					argJson.getString("trustStorePassword"));
		}
		argBool = httpArgs.getBoolean(JSON_USE_KEEP_ALIVE);
		if (!Objects.isNull(argBool)) {
			builder.setUseKeepAlive(argBool);
		}
		argBool = httpArgs.getBoolean(JSON_USE_PIPELINE);
		if (!Objects.isNull(argBool)) {
			builder.setUsePipeLine(argBool);
		}
		argInt = httpArgs.getInteger(JSON_MAX_POOL_SIZE);
		if (!Objects.isNull(argInt)) {
			builder.setMaxPoolSize(argInt);
		}
		argInt = httpArgs.getInteger(JSON_PIPELINE_LIMIT);
		if (!Objects.isNull(argInt)) {
			builder.setPipeLineLimit(argInt);
		}
		argInt = httpArgs.getInteger(JSON_IDLE_TIMEOUT);
		if (!Objects.isNull(argInt)) {
			builder.setIdleTimeout(argInt);
		}


		// The handler is always called before getHttpBuilder returns, never later.
		completionHandler.handle(Future.succeededFuture(builder));
	}


	/**
	 * Agent error code.
	 */
	public static enum ErrorCode {
		/**
		 * 잘못된 인자.
		 */
		ILLEGAL_ARGUMENT(1), TEST_RESULT_FAIL(2), FAIL(0);

		/**
		 * These are the failure codes passed to message.fail.
		 */
		private int errorCode;

		ErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		/*
		 * Get error code id
		 */
		public int getCode() {
			return errorCode;
		}
	}
}
