/*
 * Declares an asynchronous key-value store whose entries are grouped by a map name and a key, with
 * JSON and string reads and writes, optional expiry, put-if-absent, removal, clearing, size and
 * long counters. No method returns a value: each reports its outcome, or the cause of failure, by
 * calling the supplied Vert.x handler.
 */
package com.lge.clip.sharedData.api;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

public interface ISharedData {

    void getJson(String mapName, String key, Handler<AsyncResult<JsonObject>> resultHandler);

    void getString(String mapName, String key, Handler<AsyncResult<String>> resultHandler);

    void putJson(String mapName, String key, JsonObject value, Handler<AsyncResult<Void>> completionHandler);

    /**
     * ttl is handed to the backend unchanged; both implementations here pass it to calls that read
     * it as milliseconds.
     */
    void putJson(String mapName, String key, JsonObject value, long ttl, Handler<AsyncResult<Void>> completionHandler);

    void putJsonIfAbsent(String mapName, String key, JsonObject value, Handler<AsyncResult<Void>> completionHandler);

    void putString(String mapName, String key, String value, Handler<AsyncResult<Void>> completionHandler);

    void putString(String mapName, String key, String value, long ttl, Handler<AsyncResult<Void>> completionHandler);

    void putStringIfAbsent(String mapName, String key, String value, Handler<AsyncResult<Void>> completionHandler);

    void remove(String mapName, String key, Handler<AsyncResult<Void>> resultHandler);

    void clear(String mapName, Handler<AsyncResult<Void>> resultHandler);

    void size(String mapName, Handler<AsyncResult<Integer>> resultHandler);

    /**
     * The counter methods return the value after the change, so callers never need a separate
     * read.
     */
    void increase(String mapName, String key, Handler<AsyncResult<Long>> resultHandler);

    void increaseBy(String mapName, String key, long value, Handler<AsyncResult<Long>> resultHandler);

    void decrease(String mapName, String key, Handler<AsyncResult<Long>> resultHandler);

    void decreaseBy(String mapName, String key, long value, Handler<AsyncResult<Long>> resultHandler);

}
