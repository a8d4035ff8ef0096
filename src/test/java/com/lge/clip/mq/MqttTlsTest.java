/*
 * Deploys only the Paho MQTT client verticle on a fresh Vertx, using the shipped MQTT config
 * switched to TLS on port 8883 and a PKCS#12 trust store. It then publishes one message over the
 * event bus. The publish succeeds only if the verticle connected, which requires trusting the
 * broker's certificate through the configured CA.
 */
package com.lge.clip.mq;

import static org.junit.Assert.assertTrue;

import com.lge.clip.TestServer;
import com.lge.clip.mq.message.PublishMessage;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The MQTT service on the TLS listener of bin/services.sh, whose certificate a private CA signed.
 */
public class MqttTlsTest {

    @Test
    public void aBrokerSignedByTheConfiguredCaIsTrusted() throws Exception {
        JsonObject config = TestServer.shippedConfig();
        // The config is a copy of the shipped MQTT client config. SSL is switched on, the TLS port
        // is set, and the trust store path, password and protocol are added. commonConfig is added
        // as well, since the verticle expects it.
        JsonObject mqtt = TestServer.verticle(config, "mqttClientConfig").copy().put("useSSL", true).put("brokerUri", "127.0.0.1:8883")
                .put("sslProperties", new JsonObject().put("caCertificateResourcePath", "/tmp/cloudlet-tls/trust.p12")
                        .put("trustStorePassword", "cloudlet").put("protocol", "TLSv1.2"))
                .put("commonConfig", TestServer.commonConfig(config));
        Vertx vertx = Vertx.vertx();
        try {
            CompletableFuture<AsyncResult<String>> deployed = new CompletableFuture<>();
            // The deployment starts from inside a Vert.x context through TestServer.onContext. The
            // verticle is deployed as a worker.
            TestServer.onContext(vertx, () -> {
                vertx.deployVerticle(PahoMqttClientVerticle.class.getName(), new DeploymentOptions().setWorker(true).setConfig(mqtt), deployed::complete);
                return null;
            });
            // This waits up to 60 s but does not inspect the deployment result. The publish below
            // is what shows whether the client came up.
            deployed.get(60, TimeUnit.SECONDS);
            AsyncResult<Message<Object>> published = TestServer.call(h -> vertx.eventBus().send(TestServer.address(config, "eventbusPublish"),
                    new PublishMessage("cloudlet/tls", new byte[] {1}), h));
            // If the publish fails, the assertion message shows its cause.
            assertTrue(String.valueOf(published.cause()), published.succeeded());
        } finally {
            vertx.close();
        }
    }
}
