/*
 * Opens the relational database from the dbClientUri setting after the parent start; unlike the
 * document-store verticles it writes no ping, since its parent has no ping table.
 */
package com.lge.clip.db.dao;

public class MySQLDaoVerticle extends AbstractRelationDBDao {
    /**
     * Starts connection to database.
     */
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
    }


}
