/*
 * Base class for agents; it builds an agent's helper objects from the verticle context and the
 * agent config and exposes them as public fields. The constructor creates the ClipBus first, since
 * Mqtt, Device, SharedData, Storage and RuntimeTest all take it. It creates Storage after
 * SharedData, then builds the BuiltInEventHandler from the finished Device and Storage and
 * registers its handlers before returning. The remaining methods wrap Vert.x timers and HTTP
 * clients, read DeviceMessage fields, and ask the unmap service to release a device.
 */
package com.lge.clip.api;

import com.lge.clip.mq.DeviceMessage;
import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.indexlogger.IndexLogger;
import com.lge.clip.util.indexlogger.IndexLoggerFactory;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.json.JsonObject;

/**
 * External Services extends ClipAgentBase in including  service or driver layer.
 *
 */
public class ClipAgentBase {
    protected Vertx vertx = null;
    protected ClipBus clipBus = null;
    private IndexLogger logger = null;
    protected JsonObject sysConfig = null;
    private static final String AGENT_CONF_AGENT_KEY = "agentKey";

    public String agentKey = null;
    public JsonObject config = null;
    public Device device = null;
    public Storage storage = null;
    public SharedData sharedData = null;
    public String agentRootPath = null;
    public FeatureRouter featureRouter = null;
    public BuiltInEventHandler builtInEventHandler = null;
    public Mqtt mqtt;
    public RuntimeTest runtimeTest;

    public ClipAgentBase(Vertx vertx, Context context, JsonObject config, FeatureRouter featureRouter) {
        this.vertx = vertx;
        this.config = config;
        this.featureRouter = featureRouter;

        // The shared commonConfig comes from the verticle context, while config is the agent's own
        // section; agentKey is read from the latter.
        sysConfig = context.config().getJsonObject("commonConfig");
        logger = IndexLoggerFactory.getLogger(getClass());

        agentKey = config.getString(AGENT_CONF_AGENT_KEY);

        clipBus = new ClipBus(vertx.eventBus(), sysConfig, logger);
        mqtt = new Mqtt(clipBus, featureRouter);
        device = new Device(vertx, clipBus, featureRouter, logger, sysConfig, agentKey, mqtt);
        sharedData = new SharedData(featureRouter, clipBus);
        storage = new Storage(clipBus, logger, sharedData, featureRouter);
        runtimeTest = new RuntimeTest(clipBus, featureRouter);
        // Passing this lets the handler call unmap when a device's ping timer expires. Because
        // registration happens here, ping support depends on this agent's config.
        builtInEventHandler = new BuiltInEventHandler(vertx, this, clipBus, featureRouter, device, storage, logger, config);
        builtInEventHandler.registerBuiltInHandlers();
    }

    public HttpClient createHttpClient() {
        return vertx.createHttpClient();
    }

    public long setOneTimeTimer(long delay, Handler<Long> handler) {
        return vertx.setTimer(delay, handler);
    }

    public long setPeriodicTimer(long delay, Handler<Long> handler) {
        return vertx.setPeriodic(delay, handler);
    }

    public boolean cancelTimer(long timerId) {
        return vertx.cancelTimer(timerId);
    }

    public static String getDeviceIdFromDeviceMessage(DeviceMessage message) {
        return message.getDeviceId();
    }

    public static Object getDataFromDeviceMessage(DeviceMessage message) {
        return message.getData();
    }

    public static Long getMessageIdFromDeviceMessage(DeviceMessage message) {
        return message.getMessageId();
    }

    /**
     * Joins agentRootPath and the device id with a slash.
     */
    public String getWorkspace(String deviceId) {
        return agentRootPath + "/" + deviceId;
    }

    /**
     * Sends {"deviceId": id} to the unmap service address. The outcome is only logged at debug
     * level, and the call returns before the reply arrives.
     */
    public void unmap(String deviceId) {
        JsonObject reqJson = new JsonObject();
        reqJson.put("deviceId", deviceId);
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusUnmapService"), reqJson, respMsg -> {
            if (respMsg.succeeded()) {
                logger.debug(deviceId, "unmap success");
            } else {
                logger.debug(deviceId, "unmap fail");
            }
        });
    }

    public ClipBus getClipBus() {
        return clipBus;
    }
}
