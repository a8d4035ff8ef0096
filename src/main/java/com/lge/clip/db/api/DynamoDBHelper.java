/*
 * Implements the shared database operations on DynamoDB through the SDK's asynchronous client,
 * converting Vert.x JsonObjects to attribute-value maps with Item.fromJSON and InternalUtils and
 * converting results back with toSimpleMapValue. Every operation uses the single client field that
 * open sets, so open must succeed before any other call. Each SDK AsyncHandler passes its outcome
 * on to the Vert.x callback, and a key that matches no item is reported as success with a null
 * result. count and isTableExists pass their own handler back in to walk through result pages.
 * upsertOne reads the key first, then calls updateOne or insertOne.
 */
package com.lge.clip.db.api;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsync;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClient;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.internal.InternalUtils;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.lge.clip.util.JsonUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class DynamoDBHelper implements DBHelper {

	/**
	 * The one client that every operation uses. It is null until open succeeds, and open sets it
	 * back to null when it fails.
	 */
	private AmazonDynamoDBAsync dynamoDB = null;
	
	@Override
	public <T> void open(T clientProperty, Handler<AsyncResult<Boolean>> callback) {

		// open expects a JsonObject with the keys credentialFilePath, credentialProfileName and
		// awsRegion. Any other type fails the callback and leaves the current client as it is.
		JsonObject properties = null;
		if(clientProperty instanceof JsonObject) {
			properties = (JsonObject)clientProperty;
			// A client from an earlier open is shut down before it is replaced.
			if(Objects.nonNull(dynamoDB)) {
				dynamoDB.shutdown();
			}
			try {
				// With a non-blank credentialFilePath, the named profile in that file supplies the
				// credentials. Otherwise the no-argument client uses the SDK's default credential
				// provider chain.
				if(StringUtils.isNotBlank(properties.getString("credentialFilePath"))) {
					dynamoDB = new AmazonDynamoDBAsyncClient(
							new ProfileCredentialsProvider(
									properties.getString("credentialFilePath"),
									properties.getString("credentialProfileName")
									)
							);
				}else {
					dynamoDB = new AmazonDynamoDBAsyncClient();
				}
				// An unknown region name makes Regions.fromName throw. The catch then shuts the
				// client down again and fails the callback.
				dynamoDB.setRegion(Region.getRegion(Regions.fromName(properties.getString("awsRegion"))));				
				callback.handle(Future.succeededFuture(true));
			
			} catch (Exception e) {
				if(Objects.nonNull(dynamoDB)) {
					dynamoDB.shutdown();
					dynamoDB = null;
				}
				callback.handle(Future.failedFuture(e));
			}
		}else {
			callback.handle(Future.failedFuture("\"clientProperty\" isn't JsonObject"));
		}
	}

	@Override
	public void close(Handler<AsyncResult<Boolean>> callback) {

		if(Objects.nonNull(dynamoDB)) {
			dynamoDB.shutdown();
			callback.handle(Future.succeededFuture(true));
		}else {
			callback.handle(Future.failedFuture("can't close db connections"));
		}
	}

	@Override
	public void count(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback) {

		// Every field gets its own placeholders and the conditions are joined with "and", e.g.
		// {"a":1,"b":2} gives "#na0 = :val0 and #na1 = :val1". An empty filter counts every item.
		Map<String, String> nameMap = new HashMap<>();
		Map<String, Object> valueMap = new HashMap<>();
		StringBuilder expression = new StringBuilder();

		for(String name : filter.fieldNames()) {
			// The index is read before this field's entry is added, so the placeholders are
			// numbered 0, 1, 2 in the order the fields are iterated.
			int count = nameMap.size();
			expression.append(count == 0 ? "" : " and ").append("#na").append(count).append(" = :val").append(count);
			nameMap.put("#na" + count, name);
			valueMap.put(":val" + count, filter.getValue(name));
		}
		
		ScanRequest request = new ScanRequest(tableName);
		// No expression or attribute maps are attached for an empty filter, because DynamoDB
		// rejects an empty filter expression and empty attribute maps.
		if (!filter.isEmpty()) {
			request.withFilterExpression(expression.toString())
					.withExpressionAttributeNames(nameMap)
					.withExpressionAttributeValues(InternalUtils.fromSimpleMap(valueMap));
		}

		// total lives in this anonymous handler, and the handler passes itself on for every later
		// page, so the sum carries across requests.
		dynamoDB.scanAsync(request, new AsyncHandler<ScanRequest, ScanResult>() {
			// A scan returns at most one page per request, so the counts of all pages are added up.
			private int total = 0;
			
			@Override
			public void onError(Exception exception) {
				callback.handle(Future.failedFuture(exception));
			}
			
			@Override
			public void onSuccess(ScanRequest request, ScanResult result) {
				total += result.getCount();
				if (Objects.nonNull(result.getLastEvaluatedKey())) {
					// withExclusiveStartKey changes the same request object so that the next scan
					// starts after the last key. For example, pages of 3 and then 2 items give a
					// total of 5.
					dynamoDB.scanAsync(request.withExclusiveStartKey(result.getLastEvaluatedKey()), this);
					return;
				}
				callback.handle(Future.succeededFuture(total));
			}
		});
	}

	@Override
	public void upsertOne(String tableName, JsonObject primaryKey, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback) {

		// The existence check and the write are two separate requests, so they are not atomic. A
		// failed read fails the upsert, so an existing item is never replaced by a put.
		selectFirstData(tableName, primaryKey, result -> {
			
			if(result.failed()) {
				
				callback.handle(Future.failedFuture(result.cause()));
				
			}else if(Objects.nonNull(result.result())) {
				
				updateOne(tableName, primaryKey, record, callback);
				
			}else {
				
				// PutItem needs the key attributes inside the item itself, so every key field is
				// copied into the record with its own type.
				for (String pkName : primaryKey.fieldNames()) {
					// This writes the key fields into the caller's own record object, so the
					// caller sees them after the call.
					record.put(pkName, primaryKey.getValue(pkName));
				}
				
				insertOne(tableName, record, callback);
			}
		});

	}

	@Override
	public void updateOne(String tableName, JsonObject primaryKey, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback) {

		Map<String, String> nameMap = new HashMap<>();
		Map<String, Object> valueMap = new HashMap<>();
		
		int count = 0;
		StringBuilder expression= new StringBuilder("set ");
		
		// Each record field becomes a pair of placeholders. For example, {"name":"x","age":3}
		// gives "set #na0 = :val0, #na1 = :val1", with a comma after every pair except the last.
		Map<String, Object> newRecord = JsonUtil.toMap(record);
		
		for(Map.Entry<String, Object> entry : newRecord.entrySet()) {
			expression.append("#na").append(count).append(" = ").append(":val").append(count);
			nameMap.put("#na"+count, entry.getKey());
			valueMap.put(":val"+count, entry.getValue());
			if(++count != record.size())
				expression.append(", ");
		}
		
		// The key JSON becomes the Key map. UpdateItem needs every key attribute of the table here
		// and nothing else.
		Item filter = Item.fromJSON(primaryKey.toString());
		
		UpdateItemRequest request = new UpdateItemRequest()
                .withTableName(tableName)
                .withKey(InternalUtils.toAttributeValues(filter))
                .withReturnValues(ReturnValue.ALL_NEW);

		// The condition keeps UpdateItem from creating an item for a key that matches nothing.
		nameMap.put("#pk", primaryKey.fieldNames().iterator().next());
		request.withUpdateExpression(expression.toString())
        .withConditionExpression("attribute_exists(#pk)")
        .withExpressionAttributeNames(nameMap)
        .withExpressionAttributeValues(InternalUtils.fromSimpleMap(valueMap));

		dynamoDB.updateItemAsync(request, new AsyncHandler<UpdateItemRequest, UpdateItemResult>() {
			
			@Override
			public void onError(Exception exception) {
				// No item with this key: success with a null result, as for a missing row elsewhere.
				if (exception instanceof ConditionalCheckFailedException) {
					callback.handle(Future.succeededFuture());
					return;
				}
				callback.handle(Future.failedFuture(exception));
			}
			
			@Override
			public void onSuccess(UpdateItemRequest request, UpdateItemResult result) {
				
				if(Objects.nonNull(result.getAttributes())) {
					callback.handle(Future.succeededFuture(new JsonObject(InternalUtils.toSimpleMapValue(result.getAttributes()))));
				}else {
					callback.handle(Future.succeededFuture());
				}
			}
		});
		
	}

	@Override
	public void insertOne(String tableName, JsonObject record, Handler<AsyncResult<JsonObject>> callback) {

		// PutItem replaces any item that has the same key. The callback gets the record that was
		// passed in, not data read back from the table.
		Item item = Item.fromJSON(record.toString());

		dynamoDB.putItemAsync(tableName, InternalUtils.toAttributeValues(item), new AsyncHandler<PutItemRequest, PutItemResult>() {
			
			@Override
			public void onError(Exception exception) {
				callback.handle(Future.failedFuture(exception));
			}
			
			@Override
			public void onSuccess(PutItemRequest request, PutItemResult result) {
				callback.handle(Future.succeededFuture(record));
			}
		});
	}

	@Override
	public void selectFirstData(String tableName, JsonObject primaryKey, Handler<AsyncResult<JsonObject>> callback) {

		// GetItem looks up by the full primary key only, so the filter must hold exactly the key
		// attributes, not arbitrary fields.
		Item filter = Item.fromJSON(primaryKey.toString());
		
		// This overload uses DynamoDB's default eventually consistent read, while the projected
		// overload below asks for a strongly consistent read.
		GetItemRequest request = new GetItemRequest(tableName, InternalUtils.toAttributeValues(filter));

		dynamoDB.getItemAsync(request, new AsyncHandler<GetItemRequest, GetItemResult>() {
			
			@Override
			public void onError(Exception exception) {
				callback.handle(Future.failedFuture(exception));
			}
			
			@Override
			public void onSuccess(GetItemRequest request, GetItemResult result) {
				if(Objects.nonNull(result.getItem())) {
					callback.handle(Future.succeededFuture(new JsonObject(InternalUtils.toSimpleMapValue(result.getItem()))));
				}else {
					callback.handle(Future.succeededFuture());
				}
			}
		});
	}

	@Override
	public void selectFirstData(String tableName, List<String> selectColumns, JsonObject primaryKey,
			Handler<AsyncResult<JsonObject>> callback) {

		StringBuilder projectionExpression = new StringBuilder();
		
		// The column names are joined with commas, so ["a","b"] becomes "a, b".
		Iterator<String> fields = selectColumns.iterator();
		while(fields.hasNext()) {
			String field = fields.next();
			projectionExpression.append(field);
			if(fields.hasNext()) {
				projectionExpression.append(", ");
			}
		}
		
		Item filter = Item.fromJSON(primaryKey.toString());

		GetItemRequest request = new GetItemRequest()
				.withTableName(tableName)
				.withConsistentRead(true)
				.withKey(InternalUtils.toAttributeValues(filter))
				.withProjectionExpression(projectionExpression.toString());

		dynamoDB.getItemAsync(request, new AsyncHandler<GetItemRequest, GetItemResult>() {
			
			@Override
			public void onError(Exception exception) {
				callback.handle(Future.failedFuture(exception));
			}
			
			@Override
			public void onSuccess(GetItemRequest request, GetItemResult result) {
				if(Objects.nonNull(result.getItem())) {
					callback.handle(Future.succeededFuture(new JsonObject(InternalUtils.toSimpleMapValue(result.getItem()))));
				}else {
					callback.handle(Future.succeededFuture());
				}
			}
		});
	}

	@Deprecated
	@Override
	public void selectMany(String tableName, JsonObject filter, Handler<AsyncResult<JsonArray>> callback) {

	}

	@Deprecated
	@Override
	public void selectMany(String tableName, List<String> selectColumns, JsonObject filter,
			Handler<AsyncResult<JsonArray>> callback) {

	}

	@Override
	public void deleteOne(String tableName, JsonObject primaryKey, Handler<AsyncResult<JsonObject>> callback) {

		Item item = Item.fromJSON(primaryKey.toString());
		
		// ALL_OLD makes DynamoDB return the attributes the item had before it was deleted, and
		// those become the result.
		DeleteItemRequest request = new DeleteItemRequest(tableName, InternalUtils.toAttributeValues(item), ReturnValue.ALL_OLD);

		dynamoDB.deleteItemAsync(request, new AsyncHandler<DeleteItemRequest, DeleteItemResult>() {
			
			@Override
			public void onError(Exception exception) {
				callback.handle(Future.failedFuture(exception));
			}
			
			@Override
			public void onSuccess(DeleteItemRequest request, DeleteItemResult result) {
				Map<String, Object> deleteItem =  InternalUtils.toSimpleMapValue(result.getAttributes());
				if(Objects.nonNull(deleteItem)) {
					callback.handle(Future.succeededFuture(new JsonObject(deleteItem)));
				}else {
					callback.handle(Future.succeededFuture());
				}
			}
		});
	}

	@Deprecated
	@Override
	public void deleteMany(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback) {

	}

	@Override
	public void isTableExists(String tableName, Handler<AsyncResult<Boolean>> callback) {

		// On failure, the callback gets a fixed message string and not the SDK exception.
		ListTablesRequest request = new ListTablesRequest();

		dynamoDB.listTablesAsync(request, new AsyncHandler<ListTablesRequest, ListTablesResult>() {
			
			@Override
			public void onError(Exception exception) {
				callback.handle(Future.failedFuture("table is not exists"));
			}
			
			@Override
			public void onSuccess(ListTablesRequest request, ListTablesResult result) {
				
				// The match is exact and case-sensitive, as in MongoDBHelper. Every page of the
				// listing is searched.
				for(String table : result.getTableNames()) {
					if(Objects.equals(table, tableName)) {
						callback.handle(Future.succeededFuture(true));
						return;
					}
				}
				// The next listing starts after the last table name returned, with the same
				// handler, until a page comes back with no continuation name.
				if(Objects.nonNull(result.getLastEvaluatedTableName())) {
					dynamoDB.listTablesAsync(request.withExclusiveStartTableName(result.getLastEvaluatedTableName()), this);
					return;
				}
				
				callback.handle(Future.succeededFuture(false));
			}
		});
		
	}
}
