/*
 * Runs the shared DAO steps and direct MongoDBHelper calls against an in-memory MongoDB
 * replacement that listens on a free local port. startServer binds that server first, because both
 * the Mongo DAO config and the test's own helper are built from its URI. The DAO replaces the
 * shipped MySQL one. The tests run in name order, and each uses its own collection, so no test
 * reads another's data.
 */
package com.lge.clip.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lge.clip.TestServer;
import com.lge.clip.db.api.MongoDBHelper;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The Mongo DAO deployed in place of the MySQL one, on the in-memory MongoDB replacement.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MongoDaoTest {
    private static MongoServer mongo;
    private static Vertx vertx;
    private static JsonObject config;
    private static MongoDBHelper helper;

    @BeforeClass
    public static void startServer() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, and the next line reads it back. The URI names
        // the database "cloudlet".
        mongo.bind("127.0.0.1", 0);
        String uri = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/cloudlet";

        config = TestServer.shippedConfig();
        JsonObject daos = config.getJsonObject("verticlesConfig");
        daos.remove("mysqlDaoConfig");
        // The Mongo DAO answers the common DAO addresses in place of the removed MySQL one. Its
        // pingTable is "ping", the collection test b counts.
        daos.put("mongoDaoConfig", new JsonObject().put("verticlePath", MongoDaoVerticle.class.getName())
                .put("verticleInstances", 1).put("dbType", "mongo").put("dbClientUri", uri)
                .put("tableName", new JsonObject().put("infoTable", "info").put("storageTable", "storage").put("pingTable", "ping")));
        vertx = TestServer.start(config);

        // A second, independent helper on the same URI inspects the collections the DAO writes.
        helper = new MongoDBHelper();
        TestServer.<Boolean>await(h -> helper.open(uri, h));
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
        // vertx is closed before the in-memory server stops, so the DAO is down first.
        mongo.shutdownNow();
    }

    @Test
    public void a_recordsAreUpsertedFoundUpdatedAndDeleted() throws Exception {
        // As with DynamoDB, the update record is built without the key.
        DaoJobs.upsertFindUpdateDelete(vertx, config, "records", new JsonObject().put("id", "m1"), false);
    }

    @Test
    public void b_theFirstInstancePingsThePingTable() throws Exception {
        // The loop counts "ping" until it is non-zero, for about 30 s. It then expects exactly one
        // ping row, not several.
        int pings = 0;
        for (int i = 0; i < 300 && pings == 0; i++) {
            pings = TestServer.<Integer>await(h -> helper.count("ping", new JsonObject(), h));
            Thread.sleep(i == 0 ? 0 : 100);
        }
        assertEquals(1, pings);
    }

    @Test
    public void c_helperCallsThatNoHandlerReaches() throws Exception {
        for (String id : new String[] {"h1", "h2", "h3"}) {
            // The three documents share the kind "lamp", and each document's room equals its id.
            TestServer.<JsonObject>await(h -> helper.insertOne("helper", new JsonObject().put("id", id).put("kind", "lamp").put("room", id), h));
        }
        JsonObject lampKind = new JsonObject().put("kind", "lamp");
        assertEquals(3, (int) TestServer.<Integer>await(h -> helper.count("helper", lampKind, h)));

        JsonArray lamps = TestServer.await(h -> helper.selectMany("helper", lampKind, h));
        assertEquals(3, lamps.size());

        // The field list limits the returned document to "room", which is why "kind" is absent.
        JsonObject room = TestServer.await(h -> helper.selectFirstData("helper", Arrays.asList("room"), new JsonObject().put("id", "h2"), h));
        assertEquals("h2", room.getString("room"));
        assertFalse(room.containsKey("kind"));

        assertTrue(TestServer.<Boolean>await(h -> helper.isTableExists("helper", h)));
        assertFalse(TestServer.<Boolean>await(h -> helper.isTableExists("no_such_table", h)));

        // deleteMany yields the number of documents it removed, here all 3 lamps.
        assertEquals(3, (int) TestServer.<Integer>await(h -> helper.deleteMany("helper", lampKind, h)));
        assertEquals(0, (int) TestServer.<Integer>await(h -> helper.count("helper", lampKind, h)));
    }
}
