package com.lge.clip.db.dao;

public class MongoDaoVerticle extends AbstractNonRelationDBDao {
    @Override
    public void start() {
        super.start();

        String connectionUri = config.getString("dbClientUri");

        // dbClientUri is passed exactly as read; a failed open requests an exit with the cause.
        dbHelper.open(connectionUri, res -> {
            if ( res.failed() ) {
                logger.info("can't open db connection: " + res.cause());
                sendExitRequest(res.cause());
            }
        });

        // instance id 0 will be active for db ping operation
        if ( instanceId == 0 ) {
            pingDB();
        }
    }
}
