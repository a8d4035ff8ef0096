/*
 * Chooses the shared-data backend from the "type" field of the given config, handing the config's
 * remaining fields and the exit handler to the chosen implementation's constructor.
 */
package com.lge.clip.sharedData.api;

import com.lge.clip.sharedData.api.impl.SharedDataHazelcastImpl;
import com.lge.clip.sharedData.api.impl.SharedDataRedisImpl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

public class SharedDataFactory {

    public static final String JSON_SD_TYPE = "type";

    public static ISharedData createSharedData(Vertx vertx, JsonObject sdConfig,  Handler<AsyncResult<Void>> exitHandler) {
        // Anything other than the two recognised types returns null, so callers must check the
        // result before use.
        if (sdConfig.getString(JSON_SD_TYPE).equals("hazelcast")){
            return new SharedDataHazelcastImpl(vertx, exitHandler);
        } else if (sdConfig.getString(JSON_SD_TYPE).equals("redis") ){
            return new SharedDataRedisImpl(vertx, sdConfig, exitHandler);
        } else {
            return null;
        }
    }
}
