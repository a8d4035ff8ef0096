package com.lge.clip.db.dao;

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
    private static final String CREDENTIALS = "stubs/dynamo/credentials";
    private static AmazonDynamoDB dynamo;
    private static Vertx vertx;
    private static JsonObject config;
    // dynalite keeps its tables while it runs, so each run writes into tables of its own
    private static final String RECORDS = "records" + System.currentTimeMillis();
    private static final String PING = "ping" + System.currentTimeMillis();

    @BeforeClass
    public static void startServer() throws Exception {
        dynamo = AmazonDynamoDBClientBuilder.standard().withRegion("us-east-1")
                .withCredentials(new ProfileCredentialsProvider(CREDENTIALS, "default")).build();
        for (String[] table : new String[][] {{RECORDS, "id"}, {PING, "_id"}}) {
            TableUtils.createTableIfNotExists(dynamo, new CreateTableRequest().withTableName(table[0])
                    .withKeySchema(new KeySchemaElement(table[1], KeyType.HASH))
                    .withAttributeDefinitions(new AttributeDefinition(table[1], ScalarAttributeType.S))
                    .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
            TableUtils.waitUntilActive(dynamo, table[0], 30000, 100);
        }

        config = TestServer.shippedConfig();
        JsonObject daos = config.getJsonObject("verticlesConfig");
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
        dynamo.shutdown();
    }

    @Test
    public void a_recordsAreUpsertedFoundUpdatedAndDeleted() throws Exception {
        DaoJobs.upsertFindUpdateDelete(vertx, config, RECORDS, new JsonObject().put("id", "d1"), false);
    }

    @Test
    public void b_findOnAMissingTableFails() throws Exception {
        DaoJobs.findOnAMissingTableFails(vertx, config);
    }

    @Test
    public void c_theFirstInstancePingsThePingTable() throws Exception {
        boolean pinged = false;
        for (int i = 0; i < 300 && !pinged; i++) {
            pinged = dynamo.scan(new ScanRequest(PING)).getCount() > 0;
            Thread.sleep(i == 0 ? 0 : 100);
        }
        assertTrue("no ping row", pinged);
    }
}
