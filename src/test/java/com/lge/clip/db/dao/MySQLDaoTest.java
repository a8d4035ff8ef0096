/*
 * Runs the shared DAO steps, plus MySQLHelper checks, against the MySQL DAO deployed by the
 * shipped config. Before the server starts, startServer creates two tables over plain JDBC and
 * empties them, using the same dbClientUri the DAO and the helpers use. Each test works on its own
 * table, so the tests do not depend on run order. Each helper test opens a separate MySQLHelper.
 */
package com.lge.clip.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lge.clip.TestServer;
import com.lge.clip.db.api.MySQLHelper;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MySQL DAO that the shipped config deploys, on the MariaDB server of bin/services.sh.
 */
public class MySQLDaoTest {
    private static Vertx vertx;
    private static JsonObject config;

    @BeforeClass
    public static void startServer() throws Exception {
        config = TestServer.shippedConfig();
        // The DAO's own URI is used here, so the JDBC setup reaches the same database the DAO
        // queries. try-with-resources closes both the statement and the connection.
        try (Connection connection = DriverManager.getConnection(TestServer.verticle(config, "mysqlDaoConfig").getString("dbClientUri"));
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS dao_records (id VARCHAR(64) PRIMARY KEY, name VARCHAR(64))");
            // Emptying the tables removes rows left by earlier runs, so the inserts and counts
            // below start from zero.
            statement.execute("DELETE FROM dao_records");
            statement.execute("CREATE TABLE IF NOT EXISTS dao_twins (id VARCHAR(64) PRIMARY KEY, name VARCHAR(64))");
            statement.execute("DELETE FROM dao_twins");
        }
        vertx = TestServer.start(config);
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
    }

    @Test
    public void recordsAreUpsertedFoundUpdatedAndDeleted() throws Exception {
        // Passing true puts the "id" key in the record as well.
        DaoJobs.upsertFindUpdateDelete(vertx, config, "dao_records", new JsonObject().put("id", "r1"), true);
    }

    @Test
    public void findOnAMissingTableFails() throws Exception {
        DaoJobs.findOnAMissingTableFails(vertx, config);
    }

    private static MySQLHelper openHelper() throws Exception {
        MySQLHelper helper = new MySQLHelper();
        TestServer.<Boolean>await(h -> helper.open(TestServer.verticle(config, "mysqlDaoConfig").getString("dbClientUri"), h));
        return helper;
    }

    @Test
    public void isTableExistsNamesOnlyExistingTables() throws Exception {
        MySQLHelper helper = openHelper();
        assertTrue(TestServer.<Boolean>await(h -> helper.isTableExists("dao_records", h)));
        assertFalse(TestServer.<Boolean>await(h -> helper.isTableExists("no_such_table", h)));
        // a table of information_schema, not of the connection's database
        assertFalse(TestServer.<Boolean>await(h -> helper.isTableExists("COLUMNS", h)));
    }

    @Test
    public void deleteOneRemovesOneOfTheMatchingRowsAndAnEmptyFilterCountsAll() throws Exception {
        MySQLHelper helper = openHelper();
        // Two rows share the name "twin". deleteOne removes one of them and yields that row, and
        // the count with an empty filter then finds the 1 row left.
        for (String id : new String[] {"t1", "t2"}) {
            TestServer.<JsonObject>await(h -> helper.insertOne("dao_twins", new JsonObject().put("id", id).put("name", "twin"), h));
        }
        assertEquals("twin", TestServer.<JsonObject>await(h -> helper.deleteOne("dao_twins", new JsonObject().put("name", "twin"), h)).getString("name"));
        assertEquals(1, (int) TestServer.<Integer>await(h -> helper.count("dao_twins", new JsonObject(), h)));
    }
}
