/*
 * Exercises the asynchronous HTTP request builder and message API against two in-process Vert.x
 * HTTP servers, one plain and one TLS, that share a single router. beforeClass reads a JSON
 * configuration named by the config system property, deploys the HTTP client request verticle with
 * part of it and starts both servers. before then replaces the feature router with a mock that
 * forwards route calls straight onto the event bus, and stubs HTTP client option construction to
 * trust every certificate. Each test builds a message through the builder, sends one request,
 * checks the result in the reply handler and closes the message before completing its Async.
 */
package com.lge.clip.api;

import com.lge.clip.ClipVerticle;
import com.lge.clip.http.request.HttpClientRequestVerticle;
import com.lge.clip.http.request.HttpEventbusSender;
import com.lge.clip.http.request.HttpRequestErrorCode;
import com.lge.clip.http.request.HttpRequestResult;
import com.lge.clip.http.request.api.HttpRequestMessage;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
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
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

/**
 * PowerMock loads the class so that constructor and static stubs take effect, then hands execution
 * to VertxUnitRunner, which supplies the TestContext parameters. The ignored packages are left to
 * the system class loader, and the prepared classes are those whose construction or static calls
 * the stubs in before intercept. NAME_ASCENDING compares names as strings, not numbers: the
 * character 8 sorts before an underscore, so test018 and test019 run before test01, and
 * test03_sendGetRequest runs before test03_sendGetRequestNoBody.
 */
@RunWith(PowerMockRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PowerMockIgnore({ "javax.security.auth.x500.X500Principal", "javax.net.ssl.*" })
@PrepareForTest({FeatureRouter.class, ClipBus.class, ClipVerticle.class, HttpEventbusSender.class, HttpClientOptions.class, HttpClientRequestVerticle.class})
@Category(HttpRequestMessageAPITest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpRequestMessageAPITest {

    // Class rule that supplies the shared Vertx instance and runs tests and lifecycle methods on
    // its context; beforeClass takes sVertx from it, so it has to be static to exist before any
    // @BeforeClass code.
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext();

    // Shared by both servers, the deployed verticle and every builder; static because beforeClass
    // and afterClass are static.
    static Vertx sVertx;
    // Whole JSON configuration read in beforeClass; also merged into the current context's config
    // object.
    static JsonObject sAllConfig;
    // Deep copy of the commonConfig section, nested into the verticle configuration under the same
    // key.
    static JsonObject sCommonConfig;
    // Kept only so afterClass can close it.
    static HttpServer sNonSslServer;
    // TLS server using the keystore at TEST_CERT_PATH; closed in afterClass.
    static HttpServer sSslServer;

    // Exact request body the string routes accept; any other body gets 400 Bad Request.
    static final String TEST_REQUEST_STR = "requestOK";
    static final String TEST_RESPONSE_STR = "responseOK";
    // UTF-8 bytes of the same strings, so the byte-array route and test07 can compare byte for
    // byte.
    static final byte[] TEST_REQUEST_BYTEARR = TEST_REQUEST_STR.getBytes(Charset.forName("UTF-8"));
    static final byte[] TEST_RESPONSE_BYTEARR = TEST_RESPONSE_STR.getBytes(Charset.forName("UTF-8"));
    // Header name and value the header route requires together with the body; TEST_REQUEST_HEADER
    // holds this one pair in a case-insensitive map.
    static final String TEST_JSON_HEADER_KEY = "x-api-key";
    static final String TEST_JSON_HEADER_DATA = "httpHeaderTest";
    static final MultiMap TEST_REQUEST_HEADER = MultiMap.caseInsensitiveMultiMap().set(TEST_JSON_HEADER_KEY, TEST_JSON_HEADER_DATA);
    // Paths registered in createTestServer, each choosing one server behaviour: body check,
    // empty-body GET, byte check, empty reply, delayed reply, long-delayed reply and header check.
    static final String TEST_URI_DATA_STR = "/httpAPIStr";
    static final String TEST_URI_NO_DATA = "/httpAPINoBody";
    static final String TEST_URI_DATE_BYTEARR = "/httpAPIByteArr";
    static final String TEST_NO_BODY_URI = "/httpNoBodyAPI";
    static final String TEST_TIMEOUT_URI = "/httpTimeoutAPI";
    static final String TEST_IDLE_TIMEOUT_URI = "/httpIdleTimeoutAPI";
    static final String TEST_HEADER_URI = "/httpAPIHeaderCheck";

    // Address the plain-server tests connect to; the TLS tests that pass the keystore use the name
    // localhost instead.
    static String TEST_HOST = "127.0.0.1";
    // Must equal the literal port given to the plain server's listen call in createTestServer.
    static final int TEST_PORT = 7070;
    // Must equal the literal port given to the TLS server's listen call in createTestServer.
    static final int TEST_SSL_PORT = 8443;

    // Relative to the working directory; the same keystore is the server identity and the client's
    // SSL properties in test05 and test019.
    static final String TEST_CERT_PATH = "build/resources/test/keystore/server-keystore.jks";
    // Keystore password used by the client builder; createTestServer passes the same value as a
    // literal.
    static final String TEST_CERT_PASSWORD = "wibble";

    // Serves both as the timeout route's delay in milliseconds and as the send timeout in test15
    // and test16; a limit equal to the delay is expected to time out, while twice the delay (2000)
    // is expected to get the reply.
    static final int TEST_TIMEOUT = 1000;
    // Idle timeout given to the builder in test018 and test019, which expect the connection to
    // fail with CONNECTION_EXCEPTION's code while the server is still holding its reply.
    static final int TEST_IDLE_TIMEOUT = 2;
    // Milliseconds the idle-timeout route waits before answering.
    static final int TEST_IDLE_SERVER_TIMEOUT = 5000;

    // Fresh mock per test, returned by every FeatureRouter construction inside the prepared
    // classes.
    FeatureRouter featureRouter;
    // beforeClass runs before any instance exists, so it sees this initializer value; the
    // constructor sets it again for each test instance. Setup, teardown and body assertions run
    // only while it is true.
    static boolean useMock = true;

    // JUnit builds a new instance for each test method, so this runs before that test's before
    // method.
    public HttpRequestMessageAPITest() {
        useMock = true;
    }

    // Requires the config system property to name a readable UTF-8 JSON file with commonConfig and
    // verticlesConfig.httpClientConfig sections. A read error prints the trace and fails the
    // context; the asyncAssertSuccess handlers keep tests from starting until the deployment and
    // both listens succeed.
    @BeforeClass
    public static void beforeClass(final TestContext context) {

        if(useMock) {
            sVertx = vertxRule.vertx();

            try {
                sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))), Charset.forName("UTF-8")));
                sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();

                // The verticle gets only its own section plus the common copy nested under
                // commonConfig, for example {...httpClientConfig fields..., "commonConfig":
                // {...}}.
                JsonObject verticleConfig = sAllConfig.getJsonObject("verticlesConfig").getJsonObject("httpClientConfig").copy();
                verticleConfig.put("commonConfig", sCommonConfig);
                // mergeIn changes the context's own config object, so later readers of this
                // context's config see every section.
                sVertx.getOrCreateContext().config().mergeIn(sAllConfig);

                // Deployment completes asynchronously; a failed deployment fails the class setup
                // through the success handler.
                sVertx.deployVerticle(HttpClientRequestVerticle.class.getName(),
                        new DeploymentOptions().setConfig(verticleConfig),
                        context.asyncAssertSuccess());

                // Started in the same setup so both listens are awaited alongside the deployment.
                createTestServer(context);

            } catch (IOException e) {
                e.printStackTrace();
                context.fail();
            }

        }

    }

    // Installs the per-test stubs: HttpClientOptions construction, both route overloads on a fresh
    // FeatureRouter mock, every static method of HttpEventbusSender, and FeatureRouter
    // construction. Any exception while stubbing fails the test context.
    @Before
    public void before(final TestContext context) {

        if(useMock) {
            featureRouter = Mockito.mock(FeatureRouter.class);

            // Stub constructor
            try {
                // Every new HttpClientOptions inside the prepared classes, with any constructor
                // arguments, becomes default options with trust-all set, so the client accepts the
                // test server's certificate without checking its chain; the answer ignores the
                // arguments passed to the constructor.
                PowerMockito.whenNew(HttpClientOptions.class).withAnyArguments().thenAnswer(new Answer<HttpClientOptions>() {
                    @Override
                    public HttpClientOptions answer(InvocationOnMock invocation) throws Throwable {
                        return new HttpClientOptions().setTrustAll(true);
                    }
                });

                // Stub feature router
                PowerMockito.when(featureRouter, "route", Mockito.anyString(), Mockito.any(), Mockito.any(), Mockito.any())
                        .then(new Answer<Void>() {
                            @Override
                            public Void answer(InvocationOnMock invocation) throws Throwable {
                                Object[] arguments = invocation.getArguments();
                                // Argument positions are 0 address, 1 payload, 2 DeliveryOptions
                                // and 3 reply handler; the casts throw ClassCastException if a
                                // caller passes other types there.
                                Handler<AsyncResult<Object>> replyHandler = (Handler) invocation.getArguments()[3];
                                DeliveryOptions options = (DeliveryOptions) invocation.getArguments()[2];

                                sVertx.eventBus().send((String) arguments[0], arguments[1], options, res -> {
                                    if(res.succeeded()) {
                                        replyHandler.handle(Future.succeededFuture(((Message) res.result()).body()));
                                    } else {
                                        replyHandler.handle(Future.failedFuture(res.cause()));
                                    }
                                });
                                // route is void, so the answer returns null at once; the reply
                                // reaches the handler later on the event loop.
                                return null;
                            }
                        });

                // Three-argument overload: the same forwarding without delivery options, so the
                // event bus default send timeout applies and the handler sits at position 2.
                PowerMockito.when(featureRouter, "route", Mockito.anyString(), Mockito.any(), Mockito.any())
                        .then(new Answer<Void>() {
                            @Override
                            public Void answer(InvocationOnMock invocation) throws Throwable {
                                Object[] arguments = invocation.getArguments();
                                Handler<AsyncResult<Object>> replyHandler = (Handler) invocation.getArguments()[2];

                                sVertx.eventBus().send((String) arguments[0], arguments[1], res -> {
                                    if(res.succeeded()) {
                                        replyHandler.handle(Future.succeededFuture(((Message) res.result()).body()));
                                    } else {
                                        replyHandler.handle(Future.failedFuture(res.cause()));
                                    }
                                });
                                return null;
                            }
                        });

                // Every static method of HttpEventbusSender is replaced for the test; calls to
                // them do nothing and return null, zero or false.
                PowerMockito.mockStatic(HttpEventbusSender.class);
                // Any FeatureRouter constructed in a prepared class receives this test's mock, so
                // routing goes through the stubs above.
                PowerMockito.whenNew(FeatureRouter.class).withAnyArguments().thenReturn(featureRouter);

            } catch (Exception e) {
                e.printStackTrace();
                context.fail();
            }

        }

    }

    // No per-test teardown; each test closes its own message before completing.
    @After
    public void after(final TestContext context) {
    }

    // Closes both servers without waiting for them, then closes Vertx; the context waits for the
    // Vertx close to succeed.
    @AfterClass
    public static void afterClass(final TestContext context) {
        if(useMock) {
            sNonSslServer.close();
            sSslServer.close();
            sVertx.close(context.asyncAssertSuccess());
        }
    }

    // POSTs the expected body without headers to the plain server; expects a succeeded result,
    // getSucceed true and the responseOK body. The Async completes only inside close's callback,
    // so the test also waits for close.
    @Test
    public void test01_sendPostRequest(final TestContext context) {

        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATA_STR, HttpMethod.POST, null ,TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });

    }

    // Same check as test01 with PUT, which the data route also accepts.
    @Test
    public void test02_sendPutRequest(final TestContext context) {

        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATA_STR, HttpMethod.PUT, null ,TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });

    }

    // GET carrying a body; the data route reads the body for GET too, so it answers 200 only if
    // the body is sent with the GET.
    @Test
    public void test03_sendGetRequest(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATA_STR, HttpMethod.GET, null ,TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // Uses the send overload without a body; the empty-body route answers 200 with responseOK only
    // when the received body length is zero, otherwise 400.
    @Test
    public void test03_sendGetRequestNoBody(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_NO_DATA, HttpMethod.GET, null , httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // Same check as test01 with DELETE, which the data route also accepts.
    @Test
    public void test04_sendDeleteRequest(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATA_STR, HttpMethod.DELETE, null ,TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // TLS POST to the second server with the keystore as client SSL properties; this test connects
    // to the name localhost rather than the numeric address.
    @Test
    public void test05_sendRequestSSL(final TestContext context) {
        final Async async = context.async();

        String host;
        if(useMock) {
            host = "localhost";
        }
        else {
            host = TEST_HOST;
        }

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(host)
                .setPort(TEST_SSL_PORT)
                .setSsl(true)
                .setSslProperties(TEST_CERT_PATH, TEST_CERT_PASSWORD)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATA_STR, HttpMethod.POST, null ,TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // Overload without a result handler; the test checks only that send does not throw
    // synchronously, then closes the message at once, so the response is never examined.
    @Test
    public void test06_sendRequest(final TestContext context) {

        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    try {
                        message.send(TEST_URI_DATA_STR, HttpMethod.POST, null, TEST_REQUEST_STR);
                    } catch (Exception e) {
                        context.fail();
                    }
                    message.close(aVoid -> {async.complete();});
                });
    }

    // Byte-array body on its own route; compares the reply bytes with Arrays.equals, since arrays
    // have no value equality.
    @Test
    public void test07_sendPostRequestByteArray(final TestContext context) {

        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATE_BYTEARR, HttpMethod.POST, null ,TEST_REQUEST_BYTEARR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertTrue(Arrays.equals(httpRequestResult.result().getHttpBody(), TEST_RESPONSE_BYTEARR));
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });

    }

    // Handler-less send with the test header; passes as long as nothing throws before close
    // completes.
    @Test
    public void test08_sendRequest(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATA_STR, HttpMethod.POST, TEST_REQUEST_HEADER, TEST_REQUEST_STR);
                    message.close(aVoid -> {async.complete();});
                });

    }

    // Header route with both the header and the expected body, so the server answers 200 with
    // responseOK.
    @Test
    public void test09_sendRequest(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_HEADER_URI, HttpMethod.POST, TEST_REQUEST_HEADER, TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // Same request and checks as test09.
    @Test
    public void test10_sendRequestWithHeader(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_HEADER_URI, HttpMethod.POST, TEST_REQUEST_HEADER, TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertEquals(new String(httpRequestResult.result().getHttpBody()), TEST_RESPONSE_STR);
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // No server in this class listens on port 14000, so the builder still succeeds but the send
    // must yield a failed result; the cause is printed.
    @Test
    public void test11_sendRequestNotValiableServer(final TestContext context) {
        final Async async = context.async();

        final int notValiblePort = 14000;

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(notValiblePort)
                .getInstance(res -> {

                    context.assertTrue(res.succeeded());

                    HttpRequestMessage message = res.result();
                    message.send(TEST_HEADER_URI, HttpMethod.POST, TEST_REQUEST_HEADER, TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.failed());
                        System.out.println(httpRequestResult.cause());
                        message.close(aVoid -> {async.complete();});

                    });

                });
    }

    // TLS to the numeric address without setSslProperties; the send is expected to fail, unlike
    // test05, which passes the keystore and uses localhost.
    @Test
    public void test12_sendRequestSslHandShakeError(final TestContext context) {

        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_SSL_PORT)
                .setSsl(true)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_URI_DATA_STR, HttpMethod.POST, null ,TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.failed());
                        message.close(aVoid -> {async.complete();});
                    });
                });

    }

    // Header route without the header gets 400, which arrives as a succeeded result with
    // getSucceed false; in these tests an error status differs from the missing-server, TLS and
    // timeout cases, which yield failed results.
    @Test
    public void test13_sendBadRequest(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_HEADER_URI, HttpMethod.POST, null, TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertFalse(httpRequestResult.result().getSucceed());
                        message.close(aVoid -> {async.complete();});
                    });
                });

    }

    // The no-body route ends with 200 and no content; the assertion needs getHttpBody to return a
    // non-null array, here of length zero.
    @Test
    public void test14_sendNoBodyRequest(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_NO_BODY_URI, HttpMethod.POST, null, TEST_REQUEST_STR, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.succeeded());
                        context.assertTrue(httpRequestResult.result().getSucceed());
                        if(useMock) {
                            context.assertTrue(StringUtils.isEmpty(new String(httpRequestResult.result().getHttpBody(), Charset.forName("UTF-8"))));
                        }
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // The server waits TEST_TIMEOUT before replying and the send uses the same value as its
    // timeout; the cause must be a ReplyException with REQUEST_TIMED_OUT's code, and any other
    // cause type throws ClassCastException inside the handler.
    @Test
    public void test15_sendtimeoutRequest(final TestContext context) {
        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_TIMEOUT_URI, HttpMethod.POST, null, TEST_REQUEST_STR, TEST_TIMEOUT, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.failed());
                        context.assertTrue(((ReplyException) httpRequestResult.cause()).failureCode() ==
                                HttpRequestErrorCode.REQUEST_TIMED_OUT.getCode());
                        message.close(aVoid -> {async.complete();});
                    });
                });
    }

    // Two separate messages against the same delayed route; Async(2) completes only after both
    // countDown calls. The first uses 1000 and must time out, the second uses 2000, twice the
    // server's 1000 ms delay, and must succeed.
    @Test
    public void test16_sendtimeoutRequest(final TestContext context) {
        final Async async = context.async(2);

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message_short = res.result();
                    message_short.send(TEST_TIMEOUT_URI, HttpMethod.POST, null, TEST_REQUEST_STR, TEST_TIMEOUT, httpRequestResult -> {
                        context.assertTrue(httpRequestResult.failed());
                        context.assertTrue(((ReplyException) httpRequestResult.cause()).failureCode() ==
                                HttpRequestErrorCode.REQUEST_TIMED_OUT.getCode());
                        message_short.close(aVoid -> {async.countDown();});
                    });
                });

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message_long = res.result();
                    message_long.send(TEST_TIMEOUT_URI, HttpMethod.POST, null, TEST_REQUEST_STR, TEST_TIMEOUT * 2,
                            httpRequestResult -> {
                                context.assertTrue(httpRequestResult.succeeded());
                                context.assertTrue(httpRequestResult.result().getSucceed());
                                message_long.close(aVoid -> {async.countDown();});
                            });
                });
    }

    // A header whose value is null; the test expects a failed result and prints the cause.
    @Test
    public void test17_sendRequestWithNullValueHeader(final TestContext context) {
        final Async async = context.async();

        final String nullValue = null;
        final MultiMap invaliableHeader = MultiMap.caseInsensitiveMultiMap().set(TEST_JSON_HEADER_KEY, nullValue);

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .getInstance(res -> {
                   context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_HEADER_URI, HttpMethod.POST, invaliableHeader,
                            TEST_REQUEST_STR, httpRequestResult -> {
                                context.assertFalse(httpRequestResult.succeeded());
                                System.out.println(httpRequestResult.cause());
                                message.close(aVoid -> {async.complete();});
                            });
                });
    }

    // Idle timeout 2 against the route that writes nothing for 5000 ms; no send timeout is given,
    // and the expected failure carries CONNECTION_EXCEPTION's code rather than
    // REQUEST_TIMED_OUT's.
    @Test
    public void test018_sendIdletimeoutRequest(final TestContext context) {

        final Async async = context.async();

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(TEST_HOST)
                .setPort(TEST_PORT)
                .setIdleTimeout(TEST_IDLE_TIMEOUT)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_IDLE_TIMEOUT_URI, HttpMethod.POST, null, TEST_REQUEST_STR,
                            httpRequestResult -> {
                            context.assertTrue(httpRequestResult.failed());
                            context.assertTrue(((ReplyException) httpRequestResult.cause()).failureCode() ==
                                    HttpRequestErrorCode.CONNECTION_EXCEPTION.getCode());
                            message.close(aVoid -> {async.complete();});
                            });
                });

    }

    // Same idle-timeout check as test018 over TLS, with the keystore properties and the name
    // localhost as in test05.
    @Test
    public void test019_sendIdletimeoutRequestSSL(final TestContext context) {
        final Async async = context.async();

        String host;
        if(useMock) {
            host = "localhost";
        }
        else {
            host = TEST_HOST;
        }

        new HttpRequestMessage.HttpMessageBuilder(sVertx)
                .setHost(host)
                .setPort(TEST_SSL_PORT)
                .setIdleTimeout(TEST_IDLE_TIMEOUT)
                .setSsl(true)
                .setSslProperties(TEST_CERT_PATH, TEST_CERT_PASSWORD)
                .getInstance(res -> {
                    context.assertTrue(res.succeeded());
                    HttpRequestMessage message = res.result();
                    message.send(TEST_IDLE_TIMEOUT_URI, HttpMethod.POST, null, TEST_REQUEST_STR,
                            httpRequestResult -> {
                                context.assertTrue(httpRequestResult.failed());
                                context.assertTrue(((ReplyException) httpRequestResult.cause()).failureCode() ==
                                        HttpRequestErrorCode.CONNECTION_EXCEPTION.getCode());
                                message.close(aVoid -> {async.complete();});
                            });
                });
    }

    // Builds one Router for both servers and starts them on the plain and TLS ports. Each handler
    // waits for the full body through bodyHandler before replying, so checks see the whole
    // payload; paths or methods with no matching route reach the catch-all and get 400.
    public static void createTestServer(TestContext testContext) {
        // Body check for the data path on POST, PUT, GET and DELETE: 200 with responseOK only if
        // the body decodes to exactly TEST_REQUEST_STR; for example a body differing in one
        // letter's case gets 400.
        Handler<RoutingContext> routeContextHandler = context -> {
            HttpServerResponse response = context.response();

            context.request().bodyHandler(body -> {
                // Decoded with the platform default charset; the outer new String only copies the
                // result.
                String received = new String(new String(body.getBytes()));

                if(!StringUtils.equals(received, HttpRequestMessageAPITest.TEST_REQUEST_STR)) {
                    response.setStatusCode(400);
                    response.end("Bad Request");
                }
                else {
                    response.setStatusCode(200);
                    response.end(HttpRequestMessageAPITest.TEST_RESPONSE_STR);
                }
            });
        };

        // Byte-for-byte comparison with TEST_REQUEST_BYTEARR; the reply wraps the response bytes
        // in a Buffer so the client gets them without a string conversion.
        Handler<RoutingContext> routeContextByteArrHandler = context -> {
            HttpServerResponse response = context.response();

            context.request().bodyHandler(body -> {
                byte[] received = body.getBytes();

                if(!Arrays.equals(received, HttpRequestMessageAPITest.TEST_REQUEST_BYTEARR)) {
                    response.setStatusCode(400);
                    response.end("Bad Request");
                }
                else {
                    response.setStatusCode(200);
                    response.end(io.vertx.core.buffer.Buffer.buffer(HttpRequestMessageAPITest.TEST_RESPONSE_BYTEARR));
                }

            });
        };

        // Serves as both failure handler and final route, so handler failures and unmatched
        // requests answer 400 Bad Request.
        Handler<RoutingContext> errorHandler = context -> {
            HttpServerResponse response = context.response();
            response.setStatusCode(400);
            response.end("Bad Request");
        };

        // Routes match on method and path together; for example PUT on TEST_HEADER_URI matches no
        // specific route and reaches the catch-all.
        Router router = Router.router(sVertx);
        router.post(TEST_URI_DATA_STR).handler(routeContextHandler);
        router.put(TEST_URI_DATA_STR).handler(routeContextHandler);
        router.get(TEST_URI_DATA_STR).handler(routeContextHandler);
        router.delete(TEST_URI_DATA_STR).handler(routeContextHandler);
        router.post(TEST_URI_DATE_BYTEARR).handler(routeContextByteArrHandler);

        // Reads the body only to wait for the request to end, then ends with 200 and no content.
        router.post(TEST_NO_BODY_URI).handler(context -> {
            HttpServerResponse response = context.response();
            context.request().bodyHandler(body -> {
                response.setStatusCode(200);
                response.end();
            });
        });

        // Replies TEST_TIMEOUT ms after the body has fully arrived, not after the request started.
        router.post(TEST_TIMEOUT_URI).handler(context -> {
            HttpServerResponse response = context.response();
            context.request().bodyHandler(body -> {

                sVertx.setTimer(TEST_TIMEOUT, aVoid -> {
                    response.setStatusCode(200);
                    response.end();
                });

            });
        });

        // Holds the reply for TEST_IDLE_SERVER_TIMEOUT ms with nothing written, which the
        // idle-timeout tests rely on.
        router.post(TEST_IDLE_TIMEOUT_URI).handler(context -> {
            HttpServerResponse response = context.response();

            context.request().bodyHandler(body -> {

                sVertx.setTimer(HttpRequestMessageAPITest.TEST_IDLE_SERVER_TIMEOUT, aVoid -> {
                    response.setStatusCode(200);
                    response.end();
                });

            });
        });

        // Both conditions must hold: header TEST_JSON_HEADER_KEY equal to TEST_JSON_HEADER_DATA
        // and body equal to TEST_REQUEST_STR. A missing header makes get return null, so test13
        // gets 400.
        router.post(TEST_HEADER_URI).handler(context -> {
            HttpServerResponse response = context.response();

            context.request().bodyHandler(body -> {
                MultiMap receivedHeader = context.request().headers();

                String received = new String(body.getBytes());

                if(Objects.equals(receivedHeader.get(TEST_JSON_HEADER_KEY),TEST_JSON_HEADER_DATA) &&
                        StringUtils.equals(received, HttpRequestMessageAPITest.TEST_REQUEST_STR)) {
                    response.setStatusCode(200);
                    response.end(HttpRequestMessageAPITest.TEST_RESPONSE_STR);
                }
                else {
                    response.setStatusCode(400);
                    response.end("Bad Request");
                }
            });
        });

        // GET with an empty body answers 200 with responseOK; any body gets 400.
        router.get(TEST_URI_NO_DATA).handler(context -> {
            HttpServerResponse response = context.response();

            context.request().bodyHandler(body -> {
                if (body.length() == 0 ) {
                    response.setStatusCode(200);
                    response.end(HttpRequestMessageAPITest.TEST_RESPONSE_STR);
                }
                else {
                    response.setStatusCode(400);
                    response.end("Bad Request");
                }


            });
        });

        // Added after the specific routes, so the catch-all handler only sees requests none of
        // them matched.
        router.route().failureHandler(errorHandler);
        router.route().handler(errorHandler);

        // Each request goes to the shared router through accept; the listen result is awaited
        // through the setup context.
        sNonSslServer = sVertx.createHttpServer()
                .requestHandler(request -> router.accept(request)).listen(7070, testContext.asyncAssertSuccess());

        // TLS options with a JKS keystore whose path is resolved against the working directory
        // into an absolute path.
        HttpServerOptions options = new HttpServerOptions();
        options.setSsl(true).setKeyStoreOptions(new JksOptions().setPassword("wibble").setPath(new File(TEST_CERT_PATH).getAbsolutePath()));
        sSslServer = sVertx.createHttpServer(options)
                .requestHandler(request -> router.accept(request)).listen(8443, testContext.asyncAssertSuccess());

    }
}
