/*
 * Holds the DAO steps shared by the MySQL, Mongo and Dynamo tests. Each step sends a
 * KeywordMessage or UpdateMessage to an event-bus address that TestServer.address derives from the
 * config key. Every step goes through request, which returns the AsyncResult as it is, so each
 * caller decides whether a failure ends the test. All messages use the transaction id "tx".
 */
package com.lge.clip.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lge.clip.TestServer;
import com.lge.clip.db.dao.message.KeywordMessage;
import com.lge.clip.db.dao.message.UpdateMessage;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * The DAO jobs every backend shares, sent over the event bus of a running server.
 */
final class DaoJobs {
    private DaoJobs() {
    }

    static AsyncResult<Message<JsonObject>> request(Vertx vertx, JsonObject config, String address, Object message) throws Exception {
        return TestServer.call(h -> vertx.eventBus().send(TestServer.address(config, address), message, h));
    }

    /**
     * A failure becomes an AssertionError that carries the DAO's cause. A null body means no
     * record matched.
     */
    static JsonObject find(Vertx vertx, JsonObject config, String table, JsonObject key) throws Exception {
        AsyncResult<Message<JsonObject>> found = request(vertx, config, "eventbusFindOneCommon", new KeywordMessage(table, key, "tx"));
        if (found.failed()) {
            throw new AssertionError(found.cause());
        }
        return found.result().body();
    }

    private static void update(Vertx vertx, JsonObject config, String table, JsonObject key, boolean recordHoldsKey, String name) throws Exception {
        // The key is copied before "name" is added, so the caller's key object stays free of
        // "name" and still works for the finds that follow.
        JsonObject record = (recordHoldsKey ? key.copy() : new JsonObject()).put("name", name);
        assertNull(request(vertx, config, "eventbusUpdateOneCommon", new UpdateMessage(table, key, "tx", record)).result().body());
    }

    /**
     * Upsert of a new record, find, update, delete, and a find that no longer sees it. A MySQL
     * insert takes the key from the record; DynamoDB refuses to update key attributes.
     */
    static void upsertFindUpdateDelete(Vertx vertx, JsonObject config, String table, JsonObject key, boolean recordHoldsKey) throws Exception {
        // No record exists yet at this point, so this first update has to insert it.
        update(vertx, config, table, key, recordHoldsKey, "first");
        assertEquals("first", find(vertx, config, table, key).getString("name"));
        update(vertx, config, table, key, recordHoldsKey, "second");
        assertEquals("second", find(vertx, config, table, key).getString("name"));

        AsyncResult<Message<JsonObject>> deleted = request(vertx, config, "eventbusDeleteOneCommon", new KeywordMessage(table, key, "tx"));
        // The delete passes when it has no failure cause. The find after it must then see no
        // record.
        assertNull(deleted.cause());
        assertNull(find(vertx, config, table, key));
    }

    static void findOnAMissingTableFails(Vertx vertx, JsonObject config) throws Exception {
        AsyncResult<Message<JsonObject>> found = request(vertx, config, "eventbusFindOneCommon",
                new KeywordMessage("no_such_table", new JsonObject().put("id", "x"), "tx"));
        // A table that does not exist makes the find fail with the FAIL code.
        assertEquals(DaoErrorCode.FAIL.getCode(), TestServer.failureCode(found));
    }
}
