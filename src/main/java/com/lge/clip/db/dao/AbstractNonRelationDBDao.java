/*
 * Adds table-name checks and a liveness write to the standard DAO for document-style stores. start
 * runs the parent setup first, which creates dbHelper and registers the common handlers. It then
 * loads the info, storage and ping table names from the nested tableName config object. Subclasses
 * call pingDB only after this, since pingDB writes into pingTable and needs that name loaded.
 */
package com.lge.clip.db.dao;

import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.util.DateTimeUtil;

import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractNonRelationDBDao extends AbstractStandardDao {
    private static final String CONF_TABLE_NAME = "tableName";
    private static final String CONF_TABLE_NAME_SERVICE_AGENT = "infoTable";
    private static final String CONF_TABLE_NAME_STORAGE = "storageTable";
    private static final String CONF_TABLE_NAME_PING = "pingTable";

    private String infoTable;
    private String storageTable;
    private String pingTable;

    /**
     * Reads the table names from the configuration and exits if they are missing.
     */
    @Override
    public void start() {
        super.start();
        // applyTableName never returns null, so comparing with Boolean.FALSE acts as a plain false
        // check; execution is not cut short after sendExitRequest.
        if ( Objects.equals(applyTableName(config), Boolean.FALSE) ) {
            logger.error("Failed to read table name from configuration. Please check your configuration about DB table name.");
            sendExitRequest("no table name in configuration file");
        }
    }

    protected void pingDB() {
        JsonObject pingItem = new JsonObject();
        // The _id is the current time string, so each ping stores a new document keyed by when it
        // ran, and only a failed insert is acted on.
        pingItem.put("_id", DateTimeUtil.getTimeString());
        dbHelper.insertOne(pingTable, pingItem, res -> {
            if ( Objects.nonNull(res.cause()) ) {
                logger.error("can not insert, error message: " + ClipExceptionUtil.getMessageAndStackTrace(res.cause()));
                sendExitRequest(res.cause());
            }
        });
    }

    /**
     * Returns TRUE only when tableName is a JSON object with non-empty values for all three keys;
     * a wrongly typed value that makes a getter throw ClassCastException is logged and yields
     * FALSE.
     */
    private Boolean applyTableName(JsonObject config) {
        Boolean isValid = Boolean.FALSE;
        try {
            JsonObject tableNames = config.getJsonObject(CONF_TABLE_NAME);
            if ( Objects.nonNull(tableNames) ) {
                infoTable = tableNames.getString(CONF_TABLE_NAME_SERVICE_AGENT);
                storageTable = tableNames.getString(CONF_TABLE_NAME_STORAGE);
                pingTable = tableNames.getString(CONF_TABLE_NAME_PING);

                if ( StringUtils.isNotEmpty(infoTable)
                        && StringUtils.isNotEmpty(storageTable)
                        && StringUtils.isNotEmpty(pingTable) ) {
                    isValid = Boolean.TRUE;
                }
            }
        } catch (ClassCastException e) {
            isValid = Boolean.FALSE;
            logger.error("The value type of or in the \"" + CONF_TABLE_NAME + "\" is invalid." + "\nError message: " + ClipExceptionUtil.getMessageAndStackTrace(e));
        }

        return isValid;
    }
}
