package com.lge.clip.db.api;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * Callback-style access to one table store. What open expects as clientProperty depends on the
 * backend: MongoDBHelper casts it to a connection string, and DynamoDBHelper requires a
 * JsonObject. A wrong type fails through the callback. In both backends, a single-record read,
 * update or delete that matches nothing succeeds with a null result instead of failing, so callers
 * must null-check result().
 */
public interface DBHelper {

	/**
	 * DB 연결
	 * 
	 * @param clientProperty DB 커넥션 정보 (MongoDB: connectionString, DymamoDB: JsonObject)
	 * @param callback 결과값
	 */
	public <T> void open(T clientProperty, Handler<AsyncResult<Boolean>> callback);

	/**
	 * DB 연결 종료
	 * 
	 * @param callback 결과값
	 */
	public void close(Handler<AsyncResult<Boolean>> callback);

	/**
	 * 테이블의 전체 레코드 수
	 * @param tableName  테이블 이름
	 * @param filter  필터 조건
	 * @param callback 결과값
	 */
	public void count(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback);
	
	/**
	 * 테이블에 새로운 항목 삽입 또는 기존의 항목과 비교하여 업데이트
	 * 
	 * @param tableName  테이블 이름
	 * @param primaryKey  DB 테이블의 기본키
	 * @param record  DB 테이블의 레코드
	 * @param callback 결과값
	 */
	public void upsertOne(String tableName, JsonObject primaryKey, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback);
	
	/**
	 * DB 테이블의 레코드 한개 업데이트
	 * 
	 * @param tableName  테이블 이름
	 * @param primaryKey  DB 테이블의 PK
	 * @param record  DB 테이블의 레코드
	 * @param callback 결과값
	 */
	public void updateOne(String tableName, JsonObject primaryKey, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback);

	/**
	 * DB 테이블의 레코드 한개 삽입
	 * @param tableName  테이블 이름
	 * @param record  DB 테이블의 레코드
	 * @param callback 결과값
	 */
	public void insertOne(String tableName, JsonObject record, Handler<AsyncResult<JsonObject>> callback);

	/**
	 * DB 테이블의 지정된 레코드 한개 읽기
	 * 
	 * @param tableName 테이블 이름
	 * @param filter   지정할 레코드 정보
	 * @param callback 결과값
	 */
	public void selectFirstData(String tableName, JsonObject filter, Handler<AsyncResult<JsonObject>> callback);

	/**
	 * DB 테이블의 지정된 레코드 한개 읽기 (특정 필드만)
	 * 
	 * @param tableName 테이블 이름
	 * @param selectColumns 읽는 필드 정보
	 * @param filter   지정할 레코드 정보
	 * @param callback 결과값
	 */
	public void selectFirstData(String tableName, List<String> selectColumns, JsonObject filter,
			Handler<AsyncResult<JsonObject>> callback);

	/**
	 * DB 테이블의 지정된 레코드 여러개 모두 읽기 (DYNAMO 에서 사용 안함)
	 * 
	 * @param tableName 테이블 이름
	 * @param filter   지정할 레코드 정보
	 * @param callback 결과값
	 *            
     */
	public void selectMany(String tableName, JsonObject filter, Handler<AsyncResult<JsonArray>> callback);

	/**
	 * DB 테이블의 지정된 레코드 여러개 모두 읽기 (특정 필드만, DYNAMO 에서 사용 안함)
	 * 
	 * @param tableName 테이블 이름
	 * @param selectColumns 읽는 필드 정보
	 * @param filter   지정할 레코드 정보
	 * @param callback 결과값
	 */
	public void selectMany(String tableName, List<String> selectColumns, JsonObject filter,
			Handler<AsyncResult<JsonArray>> callback);
	
	/**
	 * DB 테이블의 지정된 레코드 한개 삭제
	 * 
	 * @param tableName 테이블 이름
	 * @param filter   지정할 레코드 정보
	 * @param callback 결과값
	 */
	public void deleteOne(String tableName, JsonObject filter, Handler<AsyncResult<JsonObject>> callback);
	
	/**
	 * DB 테이블의 지정된 레코드 여러개 모두 삭제 (DYNAMO 에서 사용 안함)
	 * 
	 * @param tableName 테이블 이름
	 * @param filter    지정할 레코드 정보
	 * @param callback  결과값
	 */
	public void deleteMany(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback);
	
	/**
	 * DB 테이블 존재 여부 확인
	 * 
	 * @param tableName 테이블 이름
	 * @param callback 결과값
	 */
	public void isTableExists(String tableName, Handler<AsyncResult<Boolean>> callback);
	
	/*
	 * 	DB 타입 목록
	 */
	public static final String DB_TYPE_MYSQL 	 = "mysql";
	/**
	 * Type keys are short lowercase names, and the MongoDB key is "mongo", not "mongodb". Compare
	 * against these constants rather than typed-out spellings.
	 */
	public static final String DB_TYPE_MONGODB 	 = "mongo";
	public static final String DB_TYPE_DYNAMODB  = "dynamo";
}
