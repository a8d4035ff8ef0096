package com.lge.clip.db.dao;

import com.lge.clip.db.api.DBHelper;
import com.lge.clip.db.api.DynamoDBHelper;
import com.lge.clip.db.api.MongoDBHelper;
import com.lge.clip.db.api.MySQLHelper;

import java.util.Objects;

class DBHelperFactory {

    /**
     * Creates the DB helper for the given DB type, defaulting to Mongo.
     * @param dbType The type of DB to create.
     */
    public static DBHelper createDBHelper(String dbType) {
        // Matching is exact and case-sensitive, so null, unknown or differently cased types all
        // fall through to the Mongo helper.
        if ( Objects.equals(dbType, DBHelper.DB_TYPE_MYSQL) ) {
            return new MySQLHelper();
        } else if (Objects.equals(dbType, DBHelper.DB_TYPE_MONGODB)) {
            return new MongoDBHelper();
        } else if ( Objects.equals(dbType, DBHelper.DB_TYPE_DYNAMODB) ) {
            return new DynamoDBHelper();
        }
        return new MongoDBHelper();
    }

}
