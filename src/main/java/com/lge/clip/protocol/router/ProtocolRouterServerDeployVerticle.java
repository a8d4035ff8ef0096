/*
 * Deploys a worker verticle for a named protocol router whenever a router name arrives on a local
 * event bus address. On start it builds a ProtocolRouterServerFactory from the inherited feature
 * router. Each request merges the common config with the router name, that router's instance count
 * and an optional timeout into a deploy config. The sender gets an empty reply on success, or a
 * failure with code 0 and the cause text.
 */
package com.lge.clip.protocol.router;

import com.lge.clip.deployer.ClipDeployerVerticle;

import io.vertx.core.json.JsonObject;

public class ProtocolRouterServerDeployVerticle extends ClipDeployerVerticle {
    public static final String CONF_EVENTBUS_PROTOCOL_ROUTER_SERVER = "eventbusProtocolRouterServer";
    static final String CONF_ROUTER_NAME = "routerName";

    @Override
    public void start() {
        super.start();

        // create factory with featureRouter
        ProtocolRouterServerFactory factory = new ProtocolRouterServerFactory(featureRouter);

        // register eventbus handler for deploy router
        registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_PROTOCOL_ROUTER_SERVER), message -> {
            // get router name
            String routerName = (String) message.body();

            // build config
            JsonObject routerConfig = new JsonObject();
            // Common settings go in first so the router-specific keys put afterwards override any
            // same-named common value.
            routerConfig.mergeIn(getCommonConfig());
            routerConfig.put(CONF_ROUTER_NAME, routerName);
            // Without the key the router verticle keeps its own default timeout.
            if (config.getLong("eventbusTimeoutMs") != null) {
                routerConfig.put("eventbusTimeoutMs", config.getLong("eventbusTimeoutMs"));
            }
            routerConfig.put("useLocalEventbus", true);
            // The router must already be registered in the factory under this name, for example by
            // createHttpServerRouterVerticle, because its instance count is read from it.
            routerConfig.put("verticleInstances", factory.getRouterByName(routerName).getVerticleInstances());

            // Only HTTP routers get an explicit verticle class here; other router kinds leave
            // verticlePath unset in this config.
            if (factory.getRouterByName(routerName) instanceof HttpRouterServer) {
                routerConfig.put("verticlePath", "com.lge.clip.protocol.router.HttpRouterServerVerticle");
            }

            // deploy router verticle
            deployClipWorkerVerticle(routerConfig, result -> {
                if (result.succeeded()) {
                    logger.info("Complete to deploy " + routerName + " router");
                    message.reply(null);
                } else {
                    logger.error("Cannot deploy " + routerName + " router, because : " + result.cause());
                    // Failures always use code 0, so the sender can tell causes apart only by the
                    // message text.
                    message.fail(0, result.cause().toString());
                }
            });
        });
    }

    @Override
    public void stop() {
        super.stop();
    }
}
