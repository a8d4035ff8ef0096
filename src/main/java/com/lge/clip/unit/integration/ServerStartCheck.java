/*
 * Runs a one-test vert.x unit suite that sends a GET to the serverStartCheck path on localhost at
 * the configured port. It reports to the console whether the reply's JSON success field is true.
 * The suite's before step creates the Vertx instance the test uses, and its after step closes it.
 */
package com.lge.clip.unit.integration;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.TestOptions;
import io.vertx.ext.unit.TestSuite;
import io.vertx.ext.unit.report.ReportOptions;

public class ServerStartCheck {
	static final String URL_PATH_SERVER_START_CHECK = "serverStartCheck";
    static final String CONF_PORT = "port";
    static final String JSON_SUCCESS = "success";
    /**
     * Milliseconds the test waits for the response before async.await gives up.
     */
    static final long TIME_OUT = 5000;
    Vertx vertx;
    JsonObject config = null;

   public ServerStartCheck(JsonObject config) {
    	this.config = config;
    }

    public void run() {

        TestOptions options = new TestOptions().addReporter(new ReportOptions().setTo("console"));
        TestSuite suite = TestSuite.create("Server_Start_Check");

        suite.before(context -> {
            vertx = Vertx.vertx();
        });

        suite.after(context -> {
                    // asyncAssertSuccess makes the suite wait for close to finish and fails it if
                    // closing fails.
                    vertx.close(context.asyncAssertSuccess());
                });

        suite.test("managementRouter_server_check", context -> {
        	HttpClient client = vertx.createHttpClient();
        	Async async = context.async();
            // Requests localhost on the port from managementRouterConfig. The test passes only if
            // the response body's JSON holds success set to true. The client is closed once the
            // whole response has arrived.
            client.getNow(config.getInteger(CONF_PORT), "localhost", "/" + URL_PATH_SERVER_START_CHECK, response -> response
                    .bodyHandler(body -> {
                        client.close();
                        context.assertEquals(true, body.toJsonObject().getBoolean(JSON_SUCCESS));
                        async.complete();
                    }));
            // Blocks the test until async.complete() runs or TIME_OUT passes.
            async.await(TIME_OUT);
        });

        suite.run(options);
    }
}
