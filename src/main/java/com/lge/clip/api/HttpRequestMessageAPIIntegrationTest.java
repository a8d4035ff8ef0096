/*
 * Sends one HTTP request, described by a JSON argument object, through an HttpRequestMessage
 * obtained from a supplied builder, and checks that both the builder and the request succeed.
 * setIntegrationInstances must run first: it stores the builder and copies uri, method, optional
 * body, headers and timeout into the fields that test01_sendRequest reads.
 */
package com.lge.clip.api;

import com.lge.clip.http.request.HttpRequestResult;
import com.lge.clip.http.request.api.HttpRequestMessage;

import io.vertx.core.AsyncResult;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runners.MethodSorters;

@Category(HttpRequestMessageAPIIntegrationTest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpRequestMessageAPIIntegrationTest {
    private static final String JSON_REQUEST_TIMEOUT = "reqTimeout";

    private HttpRequestMessage.HttpMessageBuilder builder ;

    private String uri = null;
    private String method = null;
    private String body = null;
    private MultiMap header = null;
    /**
     * This 30000 ms default stays when the request arguments carry no reqTimeout.
     */
    private long reqTimeout = 30*1000;

    /**
     * httpArgs must contain an httpHeaders object; an empty one leaves header null, and the
     * request is then sent with a null header map.
     */
    public HttpRequestMessageAPIIntegrationTest setIntegrationInstances(
            HttpRequestMessage.HttpMessageBuilder builder, JsonObject httpArgs,
            Vertx vertx) {

        this.builder  = builder;
        this.uri = httpArgs.getString("uri");
        this.method = httpArgs.getString("method");
        if(httpArgs.containsKey("httpBody"))
            this.body = httpArgs.getString("httpBody");
        JsonObject headerArgs = httpArgs.getJsonObject("httpHeaders");

        if(!headerArgs.isEmpty() ) {
            // Names are case-insensitive and set replaces earlier values, so keys "Accept" and
            // "accept" end up as one header holding the later value.
            header = MultiMap.caseInsensitiveMultiMap();
            for(String k : headerArgs.fieldNames()) {
                header.set(k, headerArgs.getString(k));
            }
        }

        this.reqTimeout = httpArgs.getLong(JSON_REQUEST_TIMEOUT, this.reqTimeout);

        return this;
    }

    @Test //1
    public void test01_sendRequest(TestContext context) {
        Async async = context.async();

        builder.getInstance(ret->{
            AsyncResult<HttpRequestMessage> builderAsyncResult = (AsyncResult<HttpRequestMessage>) ret;

            context.assertTrue(builderAsyncResult.succeeded());
            HttpRequestMessage message = builderAsyncResult.result();

            // method must match an HttpMethod constant name exactly: "GET" works, while "get"
            // makes valueOf throw IllegalArgumentException.
            message.send(uri, HttpMethod.valueOf(method), header, body, reqTimeout,
                        response->{
                            AsyncResult<HttpRequestResult> responseAsyncResult = (AsyncResult<HttpRequestResult>) response;

                            context.assertTrue(responseAsyncResult.succeeded());
                            context.assertTrue(responseAsyncResult.result().getSucceed());

                            async.complete();
                        });

        });
    }

}
