/*
 * Keeps a per-device JsonObject in a static map shared by every Storage instance, and copies
 * single fields between it and SharedData. A device gets an entry only through clear, and put
 * silently does nothing without one, so clear must come before any put or storeSharedData call for
 * that device. The storeSharedData methods read a field from SharedData and put it into the map.
 * The restoreSharedData methods read it back from the map and write it to SharedData, failing with
 * an ILLEGAL_ARGUMENT ReplyException when nothing was stored. These asynchronous copy methods
 * report their outcome through completion handlers.
 */
package com.lge.clip.api;

import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.indexlogger.IndexLogger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <h2>API for access to the storage area for the corresponding device.</h2>
 */
@Deprecated
public class Storage {
    /**
     * Static, so entries keyed by deviceId are visible to every instance of this class; the values
     * are mutable JsonObjects that callers of getStorageJson can change directly.
     */
    private static Map<String, JsonObject> sStoreMap = new ConcurrentHashMap<String, JsonObject>();
    private IndexLogger logger = null;
    private SharedData sharedData = null;

    protected Storage(ClipBus clipBus, IndexLogger logger, SharedData sharedData, FeatureRouter featureRouter) {
        this.logger = logger;
        this.sharedData = sharedData;
    }

    public synchronized void store(String deviceId, Handler<AsyncResult<Void>> completionhandler) {
        JsonObject reqJson = new JsonObject();
        reqJson.put("deviceId", deviceId);
        reqJson.put("txId", "TXID_NOT_APPLICABLE");
    }

    public synchronized void restore(String deviceId, Handler<AsyncResult<Void>> completionhandler) {
        JsonObject reqJson = new JsonObject();
        reqJson.put("deviceId", deviceId);
        reqJson.put("txId", "TXID_NOT_APPLICABLE");
    }

    /**
     * After this, every getter returns null (containsKey returns false) and put is ignored until
     * clear is called again for the device.
     */
    public synchronized void removeDevice(String deviceId) {
        sStoreMap.remove(deviceId);
    }

    /**
     * Writes into the existing JsonObject only; when the device has no entry (never cleared, or
     * removed), the value is dropped without any signal.
     */
    public synchronized <T> void put(String deviceId, String fieldName, T value) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        if (Objects.nonNull(storageJson)) {
            storageJson.put(fieldName, value);
        }
    }

    /**
     * Returns the live object held in the map, not a copy, so changes the caller makes are seen by
     * later getters; null when the device has no entry.
     */
    public synchronized JsonObject getStorageJson(String deviceId) {
        return sStoreMap.get(deviceId);
    }

    /**
     * Each typed getter returns null both when the device has no entry and when the field is
     * absent, so callers cannot tell the two cases apart.
     */
    public synchronized String getString(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.getString(fieldName) : null;
    }

    public synchronized JsonObject getJsonObject(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.getJsonObject(fieldName) : null;
    }

    public synchronized Long getLong(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.getLong(fieldName) : null;
    }

    public synchronized Integer getInteger(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.getInteger(fieldName) : null;
    }

    public synchronized Boolean getBoolean(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.getBoolean(fieldName) : null;
    }

    public synchronized byte[] getBinary(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.getBinary(fieldName) : null;
    }

    public synchronized Object getValue(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.getValue(fieldName) : null;
    }

    /**
     * Copies the names into a TreeSet so the result is sorted and does not change as fields are
     * later put or removed; for example, fields "b" and "a" give [a, b]. Returns null rather than
     * an empty collection for an unknown device.
     */
    public synchronized Collection<String> fieldNames(String deviceId) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        if (Objects.nonNull(storageJson)) {
            Set<String> fieldNames =  new TreeSet<String>();
            fieldNames.addAll(storageJson.fieldNames());
            return Collections.unmodifiableCollection(fieldNames);
        }
        return null;
    }

    public synchronized Object remove(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.remove(fieldName) : null;
    }

    /**
     * Unlike the other lookups, this returns false, not null, for an unknown device.
     */
    public synchronized boolean containsKey(String deviceId, String fieldName) {
        JsonObject storageJson = sStoreMap.get(deviceId);
        return Objects.nonNull(storageJson) ? storageJson.containsKey(fieldName) : false;
    }

    /**
     * Creates or replaces the device entry with an empty object, discarding any stored fields;
     * this is the only method that adds an entry to the map.
     */
    public synchronized void clear(String deviceId) {
        sStoreMap.put(deviceId, new JsonObject());
    }

    /**
     * Reads fieldName for the device from SharedData and stores it locally; the success callback
     * fires even when put drops the value because the device has no entry.
     */
    public void storeSharedDataString(String deviceId, String fieldName, Handler<AsyncResult<Void>> completionHandler) {
        sharedData.getString (fieldName, deviceId, (result) -> {
            if (result.failed()) {
                logger.debug(deviceId, "store failed: {}({})", fieldName, result.cause());
                // Passes the original cause through, whereas the Json and Long variants wrap only
                // its message in a new failure.
                completionHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            put(deviceId, fieldName, result.result());
            completionHandler.handle(Future.succeededFuture());
        });
    }

    /**
     * With the no-op handler, a failure is visible only in the debug log.
     */
    public void storeSharedDataString(String deviceId, String fieldName) {
        storeSharedDataString(deviceId, fieldName, (result) -> {});
    }

    public void storeSharedDataJson(String deviceId, String fieldName, Handler<AsyncResult<Void>> completionHandler) {
        sharedData.getJsonObject (fieldName, deviceId, (result) -> {
            if (result.failed()) {
                logger.debug(deviceId, "store failed: {}({})", fieldName, result.cause());
                // Builds a new failure from the cause's message, so the caller loses the original
                // exception type.
                completionHandler.handle(Future.failedFuture("store failed: " + result.cause().getMessage()));
                return;
            }
            put(deviceId, fieldName, result.result());
            completionHandler.handle(Future.succeededFuture());
        });
    }

    public void storeSharedDataJson(String deviceId, String fieldName) {
        storeSharedDataJson(deviceId, fieldName, (result) -> {});
    }

    public void storeSharedDataLong(String deviceId, String fieldName, Handler<AsyncResult<Void>> completionHandler) {
        sharedData.getLong (fieldName, deviceId, (result) -> {
            if (result.failed()) {
                logger.debug(deviceId, "store failed: {}({})", fieldName, result.cause());
                completionHandler.handle(Future.failedFuture("store failed: " + result.cause().getMessage()));
                return;
            }
            // Example: after clear("d1"), a SharedData value of 5 for "count" leaves the entry as
            // {"count":5}, and restoreSharedDataLong("d1","count") can later write 5 back.
            put(deviceId, fieldName, result.result());
            completionHandler.handle(Future.succeededFuture());
        });
    }

    public void storeSharedDataLong(String deviceId, String fieldName) {
        storeSharedDataLong(deviceId, fieldName, (result) -> {});
    }

    /**
     * The declared type of value picks which restoreSharedData overload runs; a null from a
     * missing device or field ends in the ILLEGAL_ARGUMENT failure without touching SharedData.
     */
    public void restoreSharedDataString(String deviceId, String fieldName, Handler<AsyncResult<Void>> completionHandler) {
        String value = getString(deviceId, fieldName);
        restoreSharedData(deviceId, fieldName, value, completionHandler);
    }

    public void restoreSharedDataString(String deviceId, String fieldName) {
        restoreSharedDataString(deviceId, fieldName, (result) -> {});
    }

    public void restoreSharedDataJson(String deviceId, String fieldName, Handler<AsyncResult<Void>> completionHandler) {
        JsonObject value = getJsonObject(deviceId, fieldName);
        restoreSharedData(deviceId, fieldName, value, completionHandler);
    }

    public void restoreSharedDataJson(String deviceId, String fieldName) {
        restoreSharedDataJson(deviceId, fieldName, (result) -> {});
    }

    public void restoreSharedDataLong(String deviceId, String fieldName, Handler<AsyncResult<Void>> completionHandler) {
        Long value = getLong(deviceId, fieldName);
        restoreSharedData(deviceId, fieldName, value, completionHandler);
    }

    public void restoreSharedDataLong(String deviceId, String fieldName) {
        restoreSharedDataLong(deviceId, fieldName, (result) -> {});
    }

    /**
     * A null value means nothing was stored for this field. The failure then carries
     * RECIPIENT_FAILURE with code 1, so an event-bus caller can tell it apart from a SharedData
     * write error, which is passed through unchanged and logged at error level.
     */
    private void restoreSharedData(String deviceId, String fieldName, Long value, Handler<AsyncResult<Void>> completionHandler) {
        if(Objects.isNull(value)) {
            logger.debug(deviceId, "restore failed: {} (no data to restore)", fieldName);
            completionHandler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                                        StorageErrorCode.ILLEGAL_ARGUMENT.getCode(), "restore failed: " + fieldName + " (no data to restore)")));
            return;
        }

        sharedData.put(fieldName, deviceId, value, (result) -> {
            if(result.failed()) {
                logger.error(deviceId, "restore failed: {}({})", fieldName, result.cause());
                completionHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            completionHandler.handle(Future.succeededFuture());
        });
    }

    /**
     * Same checks and callbacks as the Long overload; only the value type handed to SharedData.put
     * differs.
     */
    private void restoreSharedData(String deviceId, String fieldName, String value, Handler<AsyncResult<Void>> completionHandler) {
        if(Objects.isNull(value)) {
            logger.debug(deviceId, "restore failed: {} (no data to restore)", fieldName);
            completionHandler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                    StorageErrorCode.ILLEGAL_ARGUMENT.getCode(), "restore failed: " + fieldName + " (no data to restore)")));
            return;
        }

        sharedData.put(fieldName, deviceId, value, (result) -> {
            if(result.failed()) {
                logger.error(deviceId, "restore failed: {}({})", fieldName, result.cause());
                completionHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            completionHandler.handle(Future.succeededFuture());
        });

    }

    /**
     * Same checks and callbacks as the Long overload, for JsonObject values.
     */
    private void restoreSharedData(String deviceId, String fieldName, JsonObject value, Handler<AsyncResult<Void>> completionHandler) {
        if(Objects.isNull(value)) {
            logger.debug(deviceId, "restore failed: {} (no data to restore)", fieldName);
            completionHandler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                    StorageErrorCode.ILLEGAL_ARGUMENT.getCode(), "restore failed: " + fieldName + " (no data to restore)")));
            return;
        }

        sharedData.put(fieldName, deviceId, value, (result) -> {
            if(result.failed()) {
                logger.error(deviceId, "restore failed: {}({})", fieldName, result.cause());
                completionHandler.handle(Future.failedFuture(result.cause()));
                return;
            }
            completionHandler.handle(Future.succeededFuture());
        });

    }
}
