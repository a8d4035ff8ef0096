/*
 * Runs the shared DAO steps, plus DynamoDB-specific helper checks, with the Dynamo DAO deployed in
 * place of the MySQL one. Before the server starts, startServer creates the records and ping
 * tables and waits until both are active. It then swaps the DAO entry in the shipped config, so
 * the server's ping uses the new table. The tests run in name order, and test c depends on the
 * ping the running DAO writes after deployment. The helper test builds its own table and opens its
 * own DynamoDBHelper, apart from the deployed DAO.
 */
package com.lge.clip.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.lge.clip.TestServer;
import com.lge.clip.db.api.DynamoDBHelper;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Dynamo DAO deployed in place of the MySQL one, on dynalite from bin/services.sh.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DynamoDaoTest {
    /**
     * This is the credentials profile file, read both by the test's own client and by the deployed
     * DAO, so both use the same profile.
     */
    private static final String CREDENTIALS = "stubs/dynamo/credentials";
    private static AmazonDynamoDB dynamo;
    private static Vertx vertx;
    private static JsonObject config;
    // dynalite keeps its tables while it runs, so each run writes into tables of its own
    private static final String RECORDS = "records" + System.currentTimeMillis();
    /**
     * This name carries its own timestamp suffix, taken separately from the one on RECORDS.
     */
    private static final String PING = "ping" + System.currentTimeMillis();

    @BeforeClass
    public static void startServer() throws Exception {
        dynamo = AmazonDynamoDBClientBuilder.standard().withRegion("us-east-1")
                .withCredentials(new ProfileCredentialsProvider(CREDENTIALS, "default")).build();
        // Each pair is a table name and its string hash key. RECORDS is keyed by "id", which
        // matches the key test a uses. PING is keyed by "_id".
        for (String[] table : new String[][] {{RECORDS, "id"}, {PING, "_id"}}) {
            TableUtils.createTableIfNotExists(dynamo, new CreateTableRequest().withTableName(table[0])
                    .withKeySchema(new KeySchemaElement(table[1], KeyType.HASH))
                    .withAttributeDefinitions(new AttributeDefinition(table[1], ScalarAttributeType.S))
                    .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
            // TableUtils takes both the wait limit and the polling interval in milliseconds: up to
            // 30 s, checked every 100 ms.
            TableUtils.waitUntilActive(dynamo, table[0], 30000, 100);
        }

        config = TestServer.shippedConfig();
        JsonObject daos = config.getJsonObject("verticlesConfig");
        // With the MySQL entry removed, the Dynamo DAO configured below is the one that answers
        // the common DAO addresses. Its pingTable points at the table created above.
        daos.remove("mysqlDaoConfig");
        daos.put("dynamoDaoConfig", new JsonObject().put("verticlePath", DynamoDaoVerticle.class.getName())
                .put("verticleInstances", 1).put("dbType", "dynamo").put("credentialFilePath", CREDENTIALS)
                .put("credentialProfileName", "default").put("awsRegion", "us-east-1")
                .put("tableName", new JsonObject().put("infoTable", "info").put("storageTable", "storage").put("pingTable", PING)));
        vertx = TestServer.start(config);
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
        // vertx is closed first, so the DAO has stopped before the test's own client shuts down.
        dynamo.shutdown();
    }

    @Test
    public void a_recordsAreUpsertedFoundUpdatedAndDeleted() throws Exception {
        // Passing false keeps "id" out of the update record.
        DaoJobs.upsertFindUpdateDelete(vertx, config, RECORDS, new JsonObject().put("id", "d1"), false);
    }

    @Test
    public void b_findOnAMissingTableFails() throws Exception {
        DaoJobs.findOnAMissingTableFails(vertx, config);
    }

    @Test
    public void c_theFirstInstancePingsThePingTable() throws Exception {
        // The first scan runs at once. Later scans are 100 ms apart, for about 30 s in all, and
        // the loop ends on the first scan that sees any row.
        boolean pinged = false;
        for (int i = 0; i < 300 && !pinged; i++) {
            pinged = dynamo.scan(new ScanRequest(PING)).getCount() > 0;
            Thread.sleep(i == 0 ? 0 : 100);
        }
        assertTrue("no ping row", pinged);
    }

    @Test
    public void d_theHelperUpsertsByTheWholeKeyAndCountsEveryPage() throws Exception {
        // a hash key and a numeric range key
        String pairs = "pairs" + System.currentTimeMillis();
        // The timestamped name is new on each run, so createTable is used directly instead of
        // createTableIfNotExists.
        dynamo.createTable(new CreateTableRequest().withTableName(pairs)
                .withKeySchema(new KeySchemaElement("device", KeyType.HASH), new KeySchemaElement("seq", KeyType.RANGE))
                .withAttributeDefinitions(new AttributeDefinition("device", ScalarAttributeType.S), new AttributeDefinition("seq", ScalarAttributeType.N))
                .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
        TableUtils.waitUntilActive(dynamo, pairs, 30000, 100);
        // This helper is opened on the same credentials and region as the DAO, but separately from
        // it, so its upserts and counts reach the tables directly.
        DynamoDBHelper helper = new DynamoDBHelper();
        TestServer.<Boolean>await(h -> helper.open(new JsonObject().put("credentialFilePath", CREDENTIALS)
                .put("credentialProfileName", "default").put("awsRegion", "us-east-1"), h));

        // four items of 300 kB fill more than one 1 MB scan page
        String filler = new String(new char[300000]).replace('\0', 'x');
        // The seq string is parsed to an int so it matches the numeric range-key attribute. Each
        // item also carries the 300000-character filler.
        for (String[] key : new String[][] {{"d1", "1"}, {"d1", "2"}, {"d2", "1"}, {"d2", "2"}}) {
            JsonObject primaryKey = new JsonObject().put("device", key[0]).put("seq", Integer.parseInt(key[1]));
            TestServer.<JsonObject>await(h -> helper.upsertOne(pairs, primaryKey, new JsonObject().put("name", "a").put("filler", filler), h));
        }
        // An empty filter counts every item. The 4 items of about 300 kB each need more than one
        // scan page, so the count must add up the pages.
        assertEquals(4, (int) TestServer.<Integer>await(h -> helper.count(pairs, new JsonObject(), h)));
        // The filter on the hash key "device" and the plain attribute "name" matches d1's two
        // items.
        assertEquals(2, (int) TestServer.<Integer>await(h -> helper.count(pairs, new JsonObject().put("device", "d1").put("name", "a"), h)));

        // an update of a key that matches nothing creates no item
        JsonObject missing = new JsonObject().put("device", "d9").put("seq", 9);
        // updateOne yields null, and the unchanged count of 4 confirms that no item was created.
        assertNull(TestServer.<JsonObject>await(h -> helper.updateOne(pairs, missing, new JsonObject().put("name", "b"), h)));
        assertEquals(4, (int) TestServer.<Integer>await(h -> helper.count(pairs, new JsonObject(), h)));
        TestServer.<Boolean>await(helper::close);
    }
}
