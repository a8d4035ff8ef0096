/*
 * Loads four table names (device, device info, storage, extended storage) for relational stores
 * from the nested tableName config object. This runs right after the parent start has created
 * dbHelper and registered the common handlers. A missing or invalid set of names is logged and
 * passed to sendExitRequest.
 */
package com.lge.clip.db.dao;

import com.lge.clip.ClipExceptionUtil;

import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractRelationDBDao extends AbstractStandardDao {

    private static final String CONF_TABLE_NAME = "tableName";
    private static final String CONF_TABLE_NAME_DEVICE = "deviceTable";
    private static final String CONF_TABLE_NAME_DEVICE_INFO = "deviceInfoTable";
    private static final String CONF_TABLE_NAME_STORAGE = "storageTable";
    private static final String CONF_TABLE_NAME_STORAGE_EXTENDED = "storageExtTable";

    /**
     * These defaults hold only until applyTableName runs: when a tableName object is present, all
     * four are overwritten with its values, null ones included.
     */
    private String deviceTable = "clip_device";
    private String deviceInfoTable = "clip_device_info";
    private String storageTable = "clip_storage";
    private String storageExtTable = "clip_storage_extended";

    /**
     * Reads the table names from the configuration and exits if they are missing.
     */
    @Override
    public void start() {
        super.start();
        if (Objects.equals(applyTableName(config), Boolean.FALSE)) {
            logger.error("Failed to read table name from configuration. Please check your configuration about DB table name.");
            sendExitRequest("no table name in configuration file");
        }
    }

    /**
     * Yields TRUE only if all four names are non-empty. A missing tableName object leaves the
     * defaults in place but still yields FALSE, and a ClassCastException from a wrongly typed
     * value is logged and also yields FALSE.
     */
    private Boolean applyTableName(JsonObject config) {
        Boolean isValid = Boolean.FALSE;
        try {
            JsonObject tableNames = config.getJsonObject(CONF_TABLE_NAME);
            if (Objects.nonNull(tableNames)) {
                deviceTable = tableNames.getString(CONF_TABLE_NAME_DEVICE);
                deviceInfoTable = tableNames.getString(CONF_TABLE_NAME_DEVICE_INFO);
                storageTable = tableNames.getString(CONF_TABLE_NAME_STORAGE);
                storageExtTable = tableNames.getString(CONF_TABLE_NAME_STORAGE_EXTENDED);

                if (StringUtils.isNotEmpty(deviceTable)
                        && StringUtils.isNotEmpty(deviceInfoTable)
                        && StringUtils.isNotEmpty(storageTable)
                        && StringUtils.isNotEmpty(storageExtTable)) {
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
