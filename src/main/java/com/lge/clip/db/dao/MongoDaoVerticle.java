/*
 * Opens the database from the dbClientUri setting once the table names are checked, and sends an
 * exit request if the open fails.
 */
package com.lge.clip.db.dao;

public class MongoDaoVerticle extends AbstractNonRelationDBDao {
    @Override
    public void start() {
        super.start();

        String connectionUri = config.getString("dbClientUri");

        dbHelper.open(connectionUri, res -> {
            if ( res.failed() ) {
                logger.info("can't open db connection: " + res.cause());
                sendExitRequest(res.cause());
            }
        });

        // the first instance (ids start at START_INSTANCE_ID) pings the db
        if ( instanceId == START_INSTANCE_ID ) {
            pingDB();
        }
    }
}
