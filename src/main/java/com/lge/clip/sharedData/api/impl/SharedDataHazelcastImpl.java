/*
 * Stores JSON and string values in Vert.x cluster-wide async maps and reports each outcome to the
 * caller's handler. Each map method first calls getMap, which resolves the named map and keeps it
 * in mapSharedMaps, then runs one operation on it and relays success or the failure cause. Absent
 * or empty values on read become failures, never null results. The counter methods fail at once,
 * and construction reports through exitHandler when Vert.x is not clustered.
 */
package com.lge.clip.sharedData.api.impl;

import com.lge.clip.sharedData.api.ISharedData;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.AsyncMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class SharedDataHazelcastImpl implements ISharedData{

    /**
     * Resolved maps by name, so only the first call for a name waits on the cluster lookup;
     * entries are added in getMap and never removed. The raw type lets one cached map serve JSON
     * and string calls alike, with unchecked casts in each method.
     */
    private Map<String, AsyncMap> mapSharedMaps = new HashMap<>();

    private Vertx vertx = null;

    /**
     * The object is built even when the check fails, and exitHandler is called only on failure, so
     * a caller hears nothing when the instance is usable.
     */
    public SharedDataHazelcastImpl(Vertx vertx,  Handler<AsyncResult<Void>> exitHandler) {
        this.vertx = vertx;
        // Cluster-wide maps need a clustered Vert.x instance, so without one every later map call
        // can only fail.
        if (!vertx.isClustered()) {
            exitHandler.handle(Future.failedFuture(new IllegalStateException("not clustered")));
        }

    }

    /**
     * Reads the key from the named map and passes the stored object through. An absent key yields
     * null from the map, which is turned into a failed result with NullPointerException, so
     * success always carries a non-null object.
     */
    @Override
    public void getJson(String mapName, String key, Handler<AsyncResult<JsonObject>> resultHandler) {
        getMap(mapName, result -> {
            if (result.failed()){
                resultHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, JsonObject> map = result.result();
                map.get(key, innerResult -> {
                    if (innerResult.failed()){
                        resultHandler.handle(Future.failedFuture(innerResult.cause()));
                    } else {
                        if(Objects.nonNull(innerResult.result())) {
                            resultHandler.handle(Future.succeededFuture(innerResult.result()));
                        } else {
                            resultHandler.handle(Future.failedFuture(new NullPointerException("data is null")));
                        }
                    }
                });
            }
        });
    }

    /**
     * Works like getJson, but the StringUtils.isEmpty test means both an absent key and a stored
     * empty string fail; for example, after putString(m, k, "") a read of k reports "data is
     * null".
     */
    @Override
    public void getString(String mapName, String key, Handler<AsyncResult<String>> resultHandler){
        getMap(mapName, result -> {
            if (result.failed()){
                resultHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, String> map = result.result();
                map.get(key, innerResult -> {
                    if (innerResult.failed()){
                        resultHandler.handle(Future.failedFuture(innerResult.cause()));
                    } else {
                        if(StringUtils.isEmpty(innerResult.result())) {
                            resultHandler.handle(Future.failedFuture(new NullPointerException("data is null")));
                        } else {
                            resultHandler.handle(Future.succeededFuture(innerResult.result()));
                        }
                    }
                });
            }
        });
    }


    /**
     * ttl goes straight to AsyncMap.put, which reads it as milliseconds; for example 60000 lets
     * the entry expire after about one minute.
     */
    @Override
    public void putJson(String mapName, String key, JsonObject value,  long ttl, Handler<AsyncResult<Void>> completionHandler){
        getMap(mapName, result -> {
            if (result.failed()){
                completionHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, Object> map = result.result();
                map.put(key, value, ttl, innerResult -> {
                    if (innerResult.succeeded()){
                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(Future.failedFuture(innerResult.cause()));
                    }
                });
            }
        });
    }

    /**
     * Stores with no expiry and replaces any earlier value for the key, JSON or string, since both
     * kinds share one map per name.
     */
    @Override
    public void putJson(String mapName, String key, JsonObject value, Handler<AsyncResult<Void>> completionHandler) {
        getMap(mapName, result -> {
            if (result.failed()) {
                completionHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, Object> map = result.result();
                map.put(key, value, innerResult -> {
                    if (innerResult.succeeded()) {
                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(Future.failedFuture(innerResult.cause()));
                    }
                });
            }
        });
    }

    /**
     * putIfAbsent yields the earlier value, if any, but that result is dropped, so the handler
     * succeeds whether or not the new value was stored.
     */
    @Override
    public void putJsonIfAbsent(String mapName, String key, JsonObject value, Handler<AsyncResult<Void>> completionHandler) {
        getMap(mapName, result -> {
            if (result.failed()) {
                completionHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, JsonObject> map = result.result();
                map.putIfAbsent(key, value, innerResult -> {
                    if (innerResult.succeeded()) {
                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(Future.failedFuture(innerResult.cause()));
                    }
                });
            }
        });
    }

    /**
     * Same as the JSON form but for plain text; an empty string can be stored, yet getString later
     * treats it as missing.
     */
    @Override
    public void putString(String mapName, String key, String value, Handler<AsyncResult<Void>> completionHandler) {
        getMap(mapName, result -> {
            if (result.failed()) {
                completionHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, String> map = result.result();
                map.put(key, value, innerResult -> {
                    if (innerResult.succeeded()) {
                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(Future.failedFuture(innerResult.cause()));
                    }
                });
            }
        });
    }

    /**
     * ttl is in milliseconds as in the JSON form.
     */
    @Override
    public void putString(String mapName, String key, String value, long ttl, Handler<AsyncResult<Void>> completionHandler) {
        getMap(mapName, result -> {
            if (result.failed()) {
                completionHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, String> map = result.result();
                map.put(key, value, ttl, innerResult -> {
                    if (innerResult.succeeded()) {
                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(Future.failedFuture(innerResult.cause()));
                    }
                });
            }
        });
    }

    /**
     * As with putJsonIfAbsent, success does not tell the caller whether the key was already taken.
     */
    @Override
    public void putStringIfAbsent(String mapName, String key, String value, Handler<AsyncResult<Void>> completionHandler) {
        getMap(mapName, result -> {
            if (result.failed()) {
                completionHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, String> map = result.result();
                map.putIfAbsent(key, value, innerResult -> {
                    if (innerResult.succeeded()) {
                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(Future.failedFuture(innerResult.cause()));
                    }
                });
            }
        });
    }

    /**
     * The removed value returned by the map is dropped, so removing a key that is not there also
     * succeeds.
     */
    @Override
    public void remove(String mapName, String key, Handler<AsyncResult<Void>> resultHandler) {
        getMap(mapName, result -> {
            if (result.failed()){
                resultHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, Object> map = result.result();
                map.remove(key, innerResult -> {
                    if( innerResult.succeeded()){
                        resultHandler.handle(Future.succeededFuture());
                    } else {
                        resultHandler.handle(Future.failedFuture(innerResult.cause()));
                    }
                });
            }
        });

    }

    /**
     * Empties the map for every node that shares it; the cached reference in mapSharedMaps stays
     * valid for later calls.
     */
    @Override
    public void clear(String mapName, Handler<AsyncResult<Void>> resultHandler) {
        getMap(mapName, result -> {
            if (result.failed()){
                resultHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, Object> map = result.result();
                map.clear(innerResult -> {
                    if (innerResult.succeeded()){
                        resultHandler.handle(Future.succeededFuture());
                    } else {
                        resultHandler.handle(Future.failedFuture(innerResult.cause()));
                    }

                });
            }
        });
    }

    /**
     * Passes on the entry count the map reports for the whole cluster.
     */
    @Override
    public void size(String mapName, Handler<AsyncResult<Integer>> resultHandler) {
        getMap(mapName, result -> {
            if (result.failed()){
                resultHandler.handle(Future.failedFuture(result.cause()));
            } else {
                AsyncMap<String, Object> map = result.result();
                map.size(innerResult -> {
                    if (innerResult.succeeded()){
                        resultHandler.handle(Future.succeededFuture(innerResult.result()));
                    } else {
                        resultHandler.handle(Future.failedFuture(innerResult.cause()));
                    }

                });
            }
        });
    }

    /**
     * The counter methods touch no map and call the handler before returning, so the failure
     * reaches the caller synchronously.
     */
    @Override
    public void increase(String mapName, String key, Handler<AsyncResult<Long>> resultHandler) {
        resultHandler.handle(Future.failedFuture(new UnsupportedOperationException("Unsupported Operation")));
    }

    @Override
    public void increaseBy(String mapName, String key, long value, Handler<AsyncResult<Long>> resultHandler) {
        resultHandler.handle(Future.failedFuture(new UnsupportedOperationException("Unsupported Operation")));
    }

    @Override
    public void decrease(String mapName, String key, Handler<AsyncResult<Long>> resultHandler) {
        resultHandler.handle(Future.failedFuture(new UnsupportedOperationException("Unsupported Operation")));
    }

    @Override
    public void decreaseBy(String mapName, String key, long value, Handler<AsyncResult<Long>> resultHandler) {
        resultHandler.handle(Future.failedFuture(new UnsupportedOperationException("Unsupported Operation")));
    }

    // Looks up the cluster-wide map by name, caching it after the first lookup.
    private void getMap(String mapName, Handler<AsyncResult<AsyncMap>> resultHandler){
        // A cached map completes the handler synchronously, before getMap returns, while a miss
        // completes later, once the cluster lookup finishes.
        AsyncMap cachedMapId = mapSharedMaps.get(mapName);

        if (Objects.nonNull(cachedMapId)){
            resultHandler.handle(Future.succeededFuture(cachedMapId));
        } else {
            vertx.sharedData().getClusterWideMap(mapName, result -> {
                if (result.succeeded()){
                    AsyncMap clusteredMapId = result.result();
                    // Only a successful lookup is cached, so a failed one is retried by the next
                    // call with the same name.
                    mapSharedMaps.put(mapName, clusteredMapId);
                    resultHandler.handle(Future.succeededFuture(clusteredMapId));
                } else {
                    resultHandler.handle(Future.failedFuture(result.cause()));
                }
            });
        }
    }
}
