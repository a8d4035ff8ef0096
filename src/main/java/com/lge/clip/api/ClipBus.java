package com.lge.clip.api;

import com.lge.clip.ClipVerticle;
import com.lge.clip.util.indexlogger.IndexLogger;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Class for APIs related to Event Bus service.
 */
public class ClipBus {
    /**
     * All three fields are fixed at construction. The protected constructor limits creation to
     * this package and subclasses.
     */
    private EventBus eventBus = null;
    private IndexLogger logger = null;
    private JsonObject sysConfig = null;

    /**
     * constructor
     * @param eventBus eventbus
     * @param sysConfig system configuration
     * @param logger logger
     */
    protected ClipBus(EventBus eventBus, JsonObject sysConfig, IndexLogger logger) {
        this.logger = logger;
        this.sysConfig = sysConfig;
        this.eventBus = eventBus;
    }

    /**
     * Register an event bus handler.
     *
     * @param address address
     * @param handler handler
     * @param <T> type of message to be used
     */
    public <T> void registerClipLocalEventBusHandler(String address, Handler<Message<T>> handler) {
        ClipVerticle.registerClipLocalEventBusHandler(eventBus, logger, address, handler);
    }

    /**
     * Resolution uses the system config passed in at construction. The tests expect the property
     * value, then "_", then the uuid.
     */
    public String getLocalEventBusAddress(String configProperty) {
        return ClipVerticle.getLocalEventBusAddress(sysConfig, configProperty);
    }
}
