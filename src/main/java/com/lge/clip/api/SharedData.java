/*
 * Gives asynchronous access to named shared maps by turning each call into a message routed
 * through FeatureRouter. Every method resolves its destination with
 * ClipBus.getLocalEventBusAddress from a fixed property name. It then builds a request, or sends
 * the bare map name for clear and size, and passes the outcome to the caller's handler. The typed
 * getters and size unwrap the routed result with a cast and forward failures unchanged. Puts,
 * removes, clears and counter updates hand the caller's handler straight to route.
 */
package com.lge.clip.api;

import com.lge.clip.router.FeatureRouter;
import com.lge.clip.sharedData.api.message.SharedDataDecMessage;
import com.lge.clip.sharedData.api.message.SharedDataGetMessage;
import com.lge.clip.sharedData.api.message.SharedDataIncMessage;
import com.lge.clip.sharedData.api.message.SharedDataPutMessage;
import com.lge.clip.sharedData.api.message.SharedDataRemoveMessage;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

public class SharedData {
    /**
     * Both collaborators come from the constructor and must be non-null, since every method
     * dereferences both.
     */
    private FeatureRouter featureRouter;
    private ClipBus clipBus;

    public SharedData(FeatureRouter featureRouter, ClipBus clipBus) {
        this.featureRouter = featureRouter;
        this.clipBus = clipBus;
    }

    public void getString(String map, String key, Handler<AsyncResult<String>> resultHandler) {
        SharedDataGetMessage sdReq = SharedDataGetMessage.ofStringTypeValue(map, key);
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataGet"), sdReq, result -> {
            // A failed route keeps its cause and returns early, so the handler is called exactly
            // once.
            if (result.failed()) {
                resultHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            // The cast relies on the routed result being a String; a null result passes through
            // the cast as null, and any other type throws inside this callback.
            resultHandler.handle(Future.succeededFuture((String) result.result()));
        });
    }

    public void getJsonObject(String map, String key, Handler<AsyncResult<JsonObject>> resultHandler) {
        SharedDataGetMessage sdReq = SharedDataGetMessage.ofJsonObjectTypeValue(map, key);
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataGet"), sdReq, result -> {
            if (result.failed()) {
                resultHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            // Same pattern as getString, with a JsonObject cast.
            resultHandler.handle(Future.succeededFuture((JsonObject) result.result()));
        });
    }

    public void getLong(String map, String key, Handler<AsyncResult<Long>> resultHandler) {
        SharedDataGetMessage sdReq = SharedDataGetMessage.ofLongTypeValue(map, key);
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataGet"), sdReq, result -> {
            if (result.failed()) {
                resultHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            // Same pattern again, casting the result to Long.
            resultHandler.handle(Future.succeededFuture((Long) result.result()));
        });
    }

    public void put(String map, String key, Long value, Handler<AsyncResult<Void>> completeHandler) {
        putReq(new SharedDataPutMessage(map, key, value), completeHandler);
    }

    public void put(String map, String key, String value, Handler<AsyncResult<Void>> completeHandler) {
        putReq(new SharedDataPutMessage(map, key, value), completeHandler);
    }

    public void put(String map, String key, JsonObject value, Handler<AsyncResult<Void>> completeHandler) {
        putReq(new SharedDataPutMessage(map, key, value), completeHandler);
    }

    /**
     * The ttl overloads also put ttl into the put message; how it is applied depends on whatever
     * handles the eventbusSharedDataPut address.
     */
    public void put(String map, String key, Long value, long ttl, Handler<AsyncResult<Void>> completeHandler) {
        putReq(new SharedDataPutMessage(map, key, value, ttl), completeHandler);
    }

    public void put(String map, String key, String value, long ttl, Handler<AsyncResult<Void>> completeHandler) {
        putReq(new SharedDataPutMessage(map, key, value, ttl), completeHandler);
    }

    public void put(String map, String key, JsonObject value, long ttl, Handler<AsyncResult<Void>> completeHandler) {
        putReq(new SharedDataPutMessage(map, key, value, ttl), completeHandler);
    }

    /**
     * All six put overloads end here, so every put goes to the eventbusSharedDataPut address with
     * the caller's handler.
     */
    private <T> void putReq(SharedDataPutMessage sdReq, Handler<AsyncResult<Void>> completeHandler) {
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataPut"), sdReq,
                completeHandler);
    }

    public void remove(String map, String key, Handler<AsyncResult<Void>> completeHandler) {
        SharedDataRemoveMessage sdReq = new SharedDataRemoveMessage(map, key);
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataRemove"), sdReq, completeHandler);
    }

    public void clear(String map, Handler<AsyncResult<Void>> completeHandler) {
        // The map name itself is the message body; no message object is built.
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataClear"), map, completeHandler);
    }

    public void size(String map, Handler<AsyncResult<Integer>> resultHandler) {
        // Like clear, sends only the map name, then casts the result to Integer.
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataSize"), map, result -> {
            if (result.failed()) {
                resultHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            resultHandler.handle(Future.succeededFuture((Integer) result.result()));
        });
    }

    public void increase(String map, String key, Handler<AsyncResult<Long>> resultHandler) {
        SharedDataIncMessage sdReq = new SharedDataIncMessage(map, key);
        // The caller's handler receives the routed result directly, with no cast or unwrapping.
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataInc"), sdReq, resultHandler);
    }

    public void increaseBy(String map, String key, Long increment, Handler<AsyncResult<Long>> resultHandler) {
        // Calling longValue() on a null increment throws NullPointerException before anything is
        // routed.
        SharedDataIncMessage sdReq = new SharedDataIncMessage(map, key, increment.longValue());
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataInc"), sdReq, resultHandler);
    }

    public void decrease(String map, String key, Handler<AsyncResult<Long>> resultHandler) {
        SharedDataDecMessage sdReq = new SharedDataDecMessage(map, key);
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataDec"), sdReq, resultHandler);
    }

    public void decreaseBy(String map, String key, Long decrement, Handler<AsyncResult<Long>> resultHandler) {
        // Same as increaseBy, but built as a decrement message for the eventbusSharedDataDec
        // address.
        SharedDataDecMessage sdReq = new SharedDataDecMessage(map, key, decrement.longValue());
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataDec"), sdReq, resultHandler);
    }
}
