/*
 * Opens a DynamoDB connection after the parent start has checked the table names. It passes the
 * credential file path, profile name and region from config as one JSON object, and a failed open
 * is logged and passed to sendExitRequest.
 */
package com.lge.clip.db.dao;

import io.vertx.core.json.JsonObject;

public class DynamoDaoVerticle extends AbstractNonRelationDBDao {
    @Override
    public void start() {
        super.start();

        JsonObject clientProperty = new JsonObject();
        clientProperty.put("credentialFilePath", config.getString("credentialFilePath"));
        clientProperty.put("credentialProfileName", config.getString("credentialProfileName"));
        clientProperty.put("awsRegion", config.getString("awsRegion"));

        dbHelper.open(clientProperty, res -> {
            if (res.failed()) {
                logger.info("can't open db connection: " + res.cause());
                sendExitRequest(res.cause());
            }
        });

        // the first instance (ids start at START_INSTANCE_ID) pings the db
        if ( instanceId == START_INSTANCE_ID ) {
            // pingDB is called without waiting for the open callback.
            pingDB();
        }
    }
}
