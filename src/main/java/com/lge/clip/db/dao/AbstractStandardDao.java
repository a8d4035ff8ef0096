/*
 * Base verticle that turns three kinds of event bus requests into single-record database calls.
 * start builds dbHelper from the dbType setting, then binds the find, update and delete handlers
 * to the addresses getEventBusAddress resolves for their config keys. Each handler unpacks a
 * KeywordMessage or UpdateMessage, runs the call through dbHelper, and either replies or fails the
 * message with DaoErrorCode.FAIL. stop asks dbHelper to close its connections and then calls the
 * parent stop without waiting.
 */
package com.lge.clip.db.dao;

import com.lge.clip.ClipVerticle;
import com.lge.clip.db.api.DBHelper;
import com.lge.clip.db.dao.message.KeywordMessage;
import com.lge.clip.db.dao.message.KeywordMessageCodec;
import com.lge.clip.db.dao.message.UpdateMessage;
import com.lge.clip.db.dao.message.UpdateMessageCodec;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class AbstractStandardDao extends ClipVerticle {
    public static final String CONF_EVENTBUS_INSERT_ONE_COMMON = "eventbusInsertOneCommon";
    public static final String CONF_EVENTBUS_DELETE_ONE_COMMON = "eventbusDeleteOneCommon";
    public static final String CONF_EVENTBUS_UPDATE_ONE_COMMON = "eventbusUpdateOneCommon";
    public static final String CONF_EVENTBUS_FIND_ONE_COMMON = "eventbusFindOneCommon";
    private static final String CONF_DB_TYPE = "dbType";

    static {
        EventBus sEventBus = Vertx.currentContext().owner().eventBus();

        sEventBus.registerDefaultCodec(KeywordMessage.class, new KeywordMessageCodec());
        sEventBus.registerDefaultCodec(UpdateMessage.class, new UpdateMessageCodec());
    }

    protected DBHelper dbHelper;

    /**
     * Creates the DB helper and registers the common event bus handlers.
     */
    @Override
    public void start() {
        super.start();
        // DBHelperFactory falls back to a Mongo helper for a null or unrecognized dbType. dbHelper
        // must be set before the handlers are registered, because each handler reads it when a
        // message arrives.
        dbHelper = DBHelperFactory.createDBHelper(config.getString(CONF_DB_TYPE));
        registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_FIND_ONE_COMMON), findOneCommonHandler);
        registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_UPDATE_ONE_COMMON), updateOneCommonHandler);
        registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_DELETE_ONE_COMMON), deleteOneCommonHandler);
    }

    @Override
    public void stop() {
        if (dbHelper != null) {
            // The close result is only logged; super.stop() below runs at once instead of waiting
            // for this callback.
            dbHelper.close(callback -> {
                if (callback.succeeded()) {
                    logger.info("database connections are closed");
                } else {
                    String errMsg = "";
                    if (callback.cause() != null) {
                        errMsg = callback.cause().getMessage();

                    }
                    logger.info("cannot close the database connections " + errMsg);
                }
            });
        }
        super.stop();
    }

    /**
     * Replies with whatever selectFirstData produced for the filter. On failure the caller gets
     * code 0 with the cause's toString, while the log also records the stack trace and txId for
     * tracing.
     */
    Handler<Message<KeywordMessage>> findOneCommonHandler = message -> {
        KeywordMessage req = message.body();
        String collectionName = req.getCollectionName();
        JsonObject filter = req.getFindFilter();
        String txId = req.getTxId();

        dbHelper.selectFirstData(collectionName, filter, ar -> {
            if (ar.failed()) {
                String errorMsg = "cannot find in collection:" + collectionName + ", error message: " + ar.cause().getMessage();
                message.fail(DaoErrorCode.FAIL.getCode(), ar.cause().toString());
                logger.error(getEventBusAddress(CONF_EVENTBUS_FIND_ONE_COMMON) + " " + errorMsg + " " + ExceptionUtils.getStackTrace(ar.cause()) + ", txId:" + txId);
                return;
            }
            message.reply(ar.result());
        });
    };

    /**
     * Calls upsertOne with the filter and update data and acknowledges success with a null body,
     * so callers learn only whether the write failed.
     */
    Handler<Message<UpdateMessage>> updateOneCommonHandler = message -> {
        UpdateMessage req = message.body();
        String collectionName = req.getCollectionName();
        JsonObject filter = req.getFindFilter();
        JsonObject updateData = req.getUpdateData();
        String txId = req.getTxId();

        dbHelper.upsertOne(collectionName, filter, updateData, ar -> {
            if (ar.failed()) {
                String errorMsg = "cannot update in collection:" + collectionName + ", error message: " + ar.cause().getMessage();
                message.fail(DaoErrorCode.FAIL.getCode(), ar.cause().toString());
                logger.error(getEventBusAddress(CONF_EVENTBUS_UPDATE_ONE_COMMON) + " " + errorMsg + " " + ExceptionUtils.getStackTrace(ar.cause()) + ", txId:" + txId);
                return;
            }
            message.reply(null);
        });
    };

    /**
     * Deletes through deleteOne and, like the update handler, replies null on success and fails
     * with DaoErrorCode.FAIL otherwise.
     */
    Handler<Message<KeywordMessage>> deleteOneCommonHandler = message -> {
        KeywordMessage req = message.body();
        String collectionName = req.getCollectionName();
        JsonObject filter = req.getFindFilter();
        String txId = req.getTxId();

        dbHelper.deleteOne(collectionName, filter, ar -> {
            if (ar.failed()) {
                String errorMsg = "cannot delete in collection:" + collectionName + ", error message: " + ar.cause().getMessage();
                message.fail(DaoErrorCode.FAIL.getCode(), ar.cause().toString());
                logger.error(getEventBusAddress(CONF_EVENTBUS_DELETE_ONE_COMMON) + " " + errorMsg + " " + ExceptionUtils.getStackTrace(ar.cause()) + ", txId:" + txId);
                return;
            }
            message.reply(null);
        });
    };
}
