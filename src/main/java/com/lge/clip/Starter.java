/*
 * Boots the application: start registers the exit handler, queues deployments for the router
 * deployer config and for each entry of the verticle-config map, then runs the queue. When the run
 * finishes, it publishes true or false on the local start-success address. It then either
 * completes startFuture or closes Vert.x and ends the process. exit and the exit handler share the
 * exiting flag, so Vert.x is closed at most once.
 */
package com.lge.clip;

import com.lge.clip.deployer.ClipDeployerVerticle;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class Starter extends ClipDeployerVerticle {
    public static final String CONF_EVENTBUS_EXIT = "eventbusExit";
    private static final String CONF_ROUTER_DEPLOYER_CONFIG = "protocolRouterDeployerConfig";
    private static final String CONF_IS_WORKER_VERTICLE = "isWorkerVerticle";
    private static final String CONF_EVENTBUS_START_SUCCESS = "eventbusStartSuccess";

    /**
     * Chain of queued deploy tasks; each addition reassigns this field to the wrapper that add
     * returns.
     */
    private DeployVerticleWrapper<String> wrapper = null;
    private boolean exiting = false;

    /**
     * Deploys one map entry, whose value must be a JsonObject. isWorkerVerticle defaults to true,
     * so entries are deployed as worker verticles unless they set it to false.
     */
    Consumer<Map.Entry<String, Object>> deployHandler = entry -> {
        JsonObject config = (JsonObject) entry.getValue();
        addDeployVerticleTask(config, config.getBoolean(CONF_IS_WORKER_VERTICLE, true));
    };

    @Override
    public void start(Future<Void> startFuture) {
        super.start();
        // The codec is registered before the exit handler so that ExitMessage bodies can travel
        // over the event bus.
        eventBus.registerDefaultCodec(ExitMessage.class, new ExitMessageCodec());

        // Exit requests arrive as ExitMessage bodies, close the whole Vert.x instance and end the process.
        registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_EXIT), message -> {
            String requester = ((ExitMessage) message.body()).getProducer();
            logger.fatal("Requested exit cloudlet by " + requester + ", Cause: " + ((ExitMessage) message.body()).getCause());
            logger.fatal("Stopping Cloudlet...");
            exit();
        });

        // The router deployer config is taken out of the map before iteration, so it is queued
        // once, ahead of the entries, and not again by deployHandler. Starting from
        // {"protocolRouterDeployerConfig":{..},"a":{..}}, the queue becomes router, then a.
        final JsonObject deployRouterConfig = config.getJsonObject(InternalConstants.CONF_DEPLOY_VERTICLE_CONFIGS)
            .getJsonObject(CONF_ROUTER_DEPLOYER_CONFIG);
        config.getJsonObject(InternalConstants.CONF_DEPLOY_VERTICLE_CONFIGS).remove(CONF_ROUTER_DEPLOYER_CONFIG);
        final JsonObject deployVerticleConfig = config.getJsonObject(InternalConstants.CONF_DEPLOY_VERTICLE_CONFIGS);

        wrapper = new DeployVerticleWrapper<>();

        // A failure while queuing, such as a ClassCastException from an entry that is not an
        // object, stops startup before anything is run.
        try {
            //router deploy
            addDeployVerticleTask(deployRouterConfig, true);
            deployVerticleConfig.forEach(deployHandler);
        } catch (Exception e) {
            logger.fatal("fail to deploy verticle : " + e.getMessage());
            exit();
            return;
        }

        // startFuture is completed only on success; on failure the process ends through exit
        // instead.
        wrapper.run(result -> {
            if (result.failed()) {
                logger.fatal("fail to start Cloudlet server", result.cause());
                publishToEventBus(getServerUuid(), getLocalEventBusAddress(CONF_EVENTBUS_START_SUCCESS), false);
                exit();
            } else {
                logger.info("Cloudlet server started");
                publishToEventBus(getServerUuid(), getLocalEventBusAddress(CONF_EVENTBUS_START_SUCCESS), true);
                startFuture.complete();
            }
        });
        // These lines are logged at this point in start, whether or not the deployments have
        // finished.
        logger.info("Default Charset=" + Charset.defaultCharset());
        logger.info("file.encoding=" + System.getProperty("file.encoding"));
    }

    private void addDeployVerticleTask(JsonObject config, boolean isWorker) {
        // A null config queues nothing, so a missing router deployer entry is simply skipped.
        if(Objects.isNull(config))
            return;

        wrapper = wrapper.add((result, taskHandler) -> {
            if (isWorker)
                deployClipWorkerVerticle(config, deployResult -> taskHandler.handle(deployResult));
            else
                deployClipVerticle(config, deployResult -> taskHandler.handle(deployResult));
        });
    }

    /**
     * Closes Vert.x once and ends the process when it has closed. A second close would run its
     * handler at once while Vert.x is still closing, and System.exit there waits on the Launcher's
     * shutdown hook, which waits on that close.
     */
    private void exit() {
        // The flag is set before close, so any later call, such as an exit request arriving during
        // a failed start, returns here.
        if (exiting)
            return;
        exiting = true;
        vertx.close(closed -> System.exit(1));
    }

    @Override
    public void stop() {
        super.stop();
    }
}
