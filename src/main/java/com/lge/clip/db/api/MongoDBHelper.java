/*
 * Implements the shared database operations on the MongoDB asynchronous Java driver. open parses a
 * connection string, creates a client and selects the database named in that string. Every other
 * method works through that database field, so open must succeed first. JSON filters and records
 * are parsed into BSON Documents with Document.parse, and results come back as JsonObjects through
 * toJson. Each driver callback gives a non-null Throwable on failure and is adapted to a Vert.x
 * AsyncResult, while no match gives success with a null result. Both update methods wrap the
 * record in $set, so only the given fields change.
 */
package com.lge.clip.db.api;

import com.mongodb.ConnectionString;
import com.mongodb.async.SingleResultCallback;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClients;
import com.mongodb.async.client.MongoCollection;
import com.mongodb.async.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.result.DeleteResult;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoDBHelper implements DBHelper{

	private MongoClient mongoClient;
	private MongoDatabase database;
	/**
	 * All three fields are set by open and are not cleared by close.
	 */
	private ConnectionString connectionString;

	@Override
	public <T> void open(T uri, Handler<AsyncResult<Boolean>> callback) {

		try {
			// The argument must be a String. Any other type throws a ClassCastException, which the
			// catch below turns into a failed callback.
			connectionString = new ConnectionString((String)uri);
			mongoClient = MongoClients.create(connectionString);
			database = mongoClient.getDatabase(connectionString.getDatabase());
			callback.handle(Future.succeededFuture(true));
		} catch (Exception e) {
			// A client created before the failure is closed, so its pool and threads are released.
			if (Objects.nonNull(mongoClient)) {
				mongoClient.close();
			}
			callback.handle(Future.failedFuture(e));
		}
	}

	@Override
	public void count(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback) {

		// The equality conditions are combined from left to right. For example,
		// {"a":1,"b":2,"c":3} gives and(and(eq(a,1), eq(b,2)), eq(c,3)). For an empty filter,
		// filters stays null.
		Bson filters = null; 
		Document dFilter = Document.parse(filter.toString());
		Iterator<String> fields = dFilter.keySet().iterator();
		while(fields.hasNext()) {
			String field = fields.next();
			Bson condition = Filters.eq(field, dFilter.get(field));
			filters = Objects.isNull(filters) ? condition : Filters.and(filters, condition);
		}

		database.getCollection(tableName).count(filters, new SingleResultCallback<Long>() {

			@Override
			public void onResult(Long result, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					// intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE
					// would wrap around.
					callback.handle(Future.succeededFuture(result.intValue()));
				}
			}
		});
	}

	@Override
	public void upsertOne(String tableName, JsonObject filter, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback) {

		MongoCollection<Document> collection = database.getCollection(tableName);
		Document newDoc = Document.parse(record.toString());
		FindOneAndUpdateOptions options = new FindOneAndUpdateOptions();
		// With upsert set, a filter that matches nothing inserts a new document built from the
		// filter and the $set fields.
		options.upsert(true);
		// By default findOneAndUpdate returns the document as it was before the update, so the
		// result shows the old values.
		collection.findOneAndUpdate(Document.parse(filter.toString()), new Document("$set", newDoc),
				options ,new SingleResultCallback<Document>() {

			@Override
			public void onResult(Document document, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					if(Objects.nonNull(document)) {
						callback.handle(Future.succeededFuture(new JsonObject(document.toJson())));
					}else {
						// A null document after an upsert means a new document was inserted, so
						// the caller gets back the record it passed in.
						callback.handle(Future.succeededFuture(record));
					}
				}
			}
		});
	}

	@Override
	public void updateOne(String tableName, JsonObject filter, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback) {

		MongoCollection<Document> collection = database.getCollection(tableName);
		Document newDoc = Document.parse(record.toString());
		FindOneAndUpdateOptions options = new FindOneAndUpdateOptions();
		// Without upsert, no match changes nothing and gives a null document, which the callback
		// reports as success with no result.
		options.upsert(false);
		collection.findOneAndUpdate(Document.parse(filter.toString()), new Document("$set", newDoc),
				options, new SingleResultCallback<Document>() {

			@Override
			public void onResult(Document document, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					if(Objects.nonNull(document)) {
						callback.handle(Future.succeededFuture(new JsonObject(document.toJson())));
					}else {
						callback.handle(Future.succeededFuture());
					}
				}
			}
		});
	}

	@Override
	public void insertOne(String tableName, JsonObject record, Handler<AsyncResult<JsonObject>> callback) {

		MongoCollection<Document> collection = database.getCollection(tableName);
		// The driver writes the parsed Document and not record, so any _id the driver adds does
		// not appear in the returned record.
		collection.insertOne(Document.parse(record.toString()), (result, t)->{

			if(Objects.nonNull(t)) {
				callback.handle(Future.failedFuture(t));
			}else {
				callback.handle(Future.succeededFuture(record));	
			}
		});		
	}

	@Override
	public void selectFirstData(String tableName, JsonObject filter, Handler<AsyncResult<JsonObject>> callback) {

		MongoCollection<Document> collection = database.getCollection(tableName);
		// When several documents match, first() returns whichever one the server yields first,
		// because no sort is applied.
		collection.find(Document.parse(filter.toString())).first(new SingleResultCallback<Document>() {

			@Override
			public void onResult(Document doc, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					if(Objects.nonNull(doc)) {
						callback.handle(Future.succeededFuture(new JsonObject(doc.toJson())));
					}else {
						callback.handle(Future.succeededFuture());
					}
				}
			}
		});
	}

	@Override
	public void selectFirstData(String tableName, List<String> selectColumns, JsonObject filter,
			Handler<AsyncResult<JsonObject>> callback) {

		MongoCollection<Document> collection = database.getCollection(tableName);
		collection.find(Document.parse(filter.toString()))
		.projection(Projections.include(selectColumns))
		.first(new SingleResultCallback<Document>() {

			@Override
			public void onResult(Document doc, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					if(Objects.nonNull(doc)) {
						callback.handle(Future.succeededFuture(new JsonObject(doc.toJson())));
					}else {
						callback.handle(Future.succeededFuture());
					}
				}
			}
		});
	}

	@Override
	public void selectMany(String tableName, JsonObject filter, Handler<AsyncResult<JsonArray>> callback) {

		MongoCollection<Document> collection = database.getCollection(tableName);
		// The block fills docArray one document at a time. The completion callback runs only after
		// the last document, so the array is complete by then, and it is empty when nothing
		// matches.
		JsonArray docArray = new JsonArray();

		collection.find(Document.parse(filter.toString())).forEach(doc -> {
			docArray.add(new JsonObject(doc.toJson()));
		}, new SingleResultCallback<Void>() {

			@Override
			public void onResult(Void result, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					callback.handle(Future.succeededFuture(docArray));
				}
			}
		});
	}

	@Override
	public void selectMany(String tableName, List<String> selectColumns, JsonObject filter,
			Handler<AsyncResult<JsonArray>> callback) {

		MongoCollection<Document> collection = database.getCollection(tableName);
		JsonArray docArray = new JsonArray();
		collection.find(Document.parse(filter.toString()))
		.projection(Projections.include(selectColumns))
		.forEach(doc ->{
			docArray.add(new JsonObject(doc.toJson()));
		}, new SingleResultCallback<Void>() {

			@Override
			public void onResult(Void result, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					callback.handle(Future.succeededFuture(docArray));
				}
			}
		});
	}

	@Override
	public void deleteOne(String tableName, JsonObject filter, Handler<AsyncResult<JsonObject>> callback) {
		MongoCollection<Document> collection = database.getCollection(tableName);
		// findOneAndDelete removes at most one matching document and returns it, or null when
		// nothing matched.
		collection.findOneAndDelete(Document.parse(filter.toString()), new SingleResultCallback<Document>() {

			@Override
			public void onResult(Document document, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					if(Objects.nonNull(document)) {
						callback.handle(Future.succeededFuture(new JsonObject(document.toJson())));
					}else {
						callback.handle(Future.succeededFuture());
					}
				}
			}
		});
	}

	@Override
	public void deleteMany(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback) {
		MongoCollection<Document> collection = database.getCollection(tableName);
		collection.deleteMany(Document.parse(filter.toString()), new SingleResultCallback<DeleteResult>() {

			@Override
			public void onResult(DeleteResult result, Throwable t) {
				if(Objects.nonNull(t)) {
					callback.handle(Future.failedFuture(t));
				}else {
					if(Objects.nonNull(result)) {
						// The long deleted count is cast to int, so only its low 32 bits are kept.
						callback.handle(Future.succeededFuture((int)result.getDeletedCount()));
					}else {
						callback.handle(Future.succeededFuture(0));
					}
				}
			}
		});
	}
	
	@Override
	public void isTableExists(String tableName, Handler<AsyncResult<Boolean>> callback) {
		
		// The lambda cannot reassign a local variable, so a mutable holder records the match. The
		// whole listing is still iterated after a match is found.
		AtomicBoolean contains = new AtomicBoolean(false);
		
		database.listCollectionNames().forEach(colName -> {
			// Collection names are case-sensitive, so the name must match exactly.
			if(tableName.equals(colName)) {
				contains.set(true);
			}
		}, (listResult, listThrowable) ->{
			
			if(Objects.nonNull(listThrowable)) {
				callback.handle(Future.failedFuture(listThrowable));
			}else {
				if(contains.get()) {
					callback.handle(Future.succeededFuture(true));
				}else {
					callback.handle(Future.succeededFuture(false));
				}
			}
		});
	}

	@Override
	public void close(Handler<AsyncResult<Boolean>> callback) {

		if(Objects.nonNull(mongoClient)) {
			mongoClient.close();
			callback.handle(Future.succeededFuture(true));
		}else {
			callback.handle(Future.failedFuture("can't close db connections"));
		}
	}
}
