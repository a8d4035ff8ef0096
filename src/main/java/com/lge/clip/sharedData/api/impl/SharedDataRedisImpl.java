/*
 * Keeps the same string and JSON values in Redis through the Vert.x Redis client, flattening each
 * mapName and key pair into one Redis key by concatenation in getKey. JSON travels as its text
 * form and is parsed back on read. The constructor builds the client from host, port and an
 * optional auth entry in the config, then pings the server under a timer so connection problems
 * reach exitHandler. The counter methods map onto Redis INCR, INCRBY, DECR and DECRBY, while clear
 * and size fail at once.
 */
package com.lge.clip.sharedData.api.impl;

import com.lge.clip.sharedData.api.ISharedData;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class SharedDataRedisImpl implements ISharedData {
	private static final String CONF_PORT = "port";
	private static final String CONF_HOST = "host";
	/**
	 * Set once in the constructor and shared by every operation.
	 */
	private RedisClient redis = null;
	
	/**
	 * exitHandler is called only on failure: a null client, a failed ping or a ping timeout.
	 */
	public SharedDataRedisImpl(Vertx vertx, JsonObject config, Handler<AsyncResult<Void>> exitHandler){
		RedisOptions options = new RedisOptions().setHost(config.getString(CONF_HOST)).setPort(config.getInteger(CONF_PORT));
	    // Authentication is set only when the config carries an "auth" entry.
	    if (Objects.nonNull(config.getString("auth"))) {
	      options.setAuth(config.getString("auth"));
	    }
		redis = RedisClient.create(vertx, options);
		
		if (Objects.isNull(redis)){
			exitHandler.handle(Future.failedFuture(new IllegalStateException("redis create fail")));
			return;
		}
		// The ping is asynchronous, so the constructor returns before any connection problem is
		// known.
		ping(vertx, config, exitHandler);
	}
	

	@Override
	public void getJson(String mapName, String key, Handler<AsyncResult<JsonObject>> resultHandler) {
	    // Redis GET yields null for a missing key, which becomes a failed result with
	    // NullPointerException.
	    redis.get(getKey(mapName, key), result -> {
	      if (result.failed()) {
	        resultHandler.handle(Future.failedFuture(result.cause()));
	      } else if (Objects.isNull(result.result())) {
	        resultHandler.handle(Future.failedFuture(new NullPointerException("data is null")));
	      } else {
	        // JSON and plain strings share one key space, so this parses whatever text is stored
	        // under the key; text that is not a JSON object fails.
	        JsonObject json;
	        try {
	          json = new JsonObject(result.result());
	        } catch (DecodeException e) {
	          resultHandler.handle(Future.failedFuture(e));
	          return;
	        }
	        resultHandler.handle(Future.succeededFuture(json));
	      }
	    });
	}

	@Override
	public void getString(String mapName, String key, Handler<AsyncResult<String>> resultHandler) {
		// An empty stored string is treated the same as a missing key.
		redis.get(getKey(mapName, key), result -> {
			if (result.failed()) {
				resultHandler.handle(Future.failedFuture(result.cause()));
			} else if (StringUtils.isEmpty(result.result())) {
				resultHandler.handle(Future.failedFuture(new NullPointerException("data is null")));
			} else {
				resultHandler.handle(Future.succeededFuture(result.result()));
			}
		});
	}

	@Override
	public void putJson(String mapName, String key, JsonObject value, Handler<AsyncResult<Void>> completionHandler) {
		// toString gives the compact JSON text; a plain SET replaces the value and drops any
		// expiry the key had.
		redis.set(getKey(mapName, key), value.toString(), result -> {
			if (result.failed()) {
				completionHandler.handle(Future.failedFuture(result.cause()));
			} else {
				completionHandler.handle(Future.succeededFuture());
			}
		});
	}

	@Override
	public void putJson(String mapName, String key, JsonObject value,  long ttl, Handler<AsyncResult<Void>> completionHandler) {
		// PSETEX takes milliseconds, so a ttl of 1500 expires the key after 1.5 seconds; Redis
		// rejects a ttl of zero or less, and that error reaches the handler.
		redis.psetex(getKey(mapName, key), ttl, value.toString(), result->{
			if (result.failed()){
				completionHandler.handle(Future.failedFuture(result.cause()));
			} else {
				completionHandler.handle(Future.succeededFuture());
			}
		});
	}
	
	@Override
	public void putJsonIfAbsent(String mapName, String key, JsonObject value, Handler<AsyncResult<Void>> completionHandler) {

	}

	@Override
	public void putString(String mapName, String key, String value, Handler<AsyncResult<Void>> completionHandler) {
		redis.set(getKey(mapName, key), value, result -> {
			if (result.failed()) {
				completionHandler.handle(Future.failedFuture(result.cause()));
			} else {
				completionHandler.handle(Future.succeededFuture());
			}
		});
	}

	@Override
	public void putString(String mapName, String key, String value, long ttl, Handler<AsyncResult<Void>> completionHandler) {
		redis.psetex(getKey(mapName, key), ttl, value , result-> {
			if (result.failed() ) {
				completionHandler.handle(Future.failedFuture(result.cause()));
			} else {
				completionHandler.handle(Future.succeededFuture());
			}
		});
	}

	@Override
	public void putStringIfAbsent(String mapName, String key, String value, Handler<AsyncResult<Void>> completionHandler) {

	}

	@Override
	public void remove(String mapName, String key, Handler<AsyncResult<Void>> resultHandler) {
		// DEL succeeds whether or not the key existed.
		redis.del(getKey(mapName, key), result-> {
			if (result.failed() ) {
				resultHandler.handle(Future.failedFuture(result.cause()));
			} else {
				resultHandler.handle(Future.succeededFuture());
			}
		});
	}

	@Override
	public void clear(String mapName, Handler<AsyncResult<Void>> resultHandler) {

		// Fails synchronously, before returning, without contacting Redis.
		resultHandler.handle(Future.failedFuture(new UnsupportedOperationException("Unsupported Operation")));
	}

	@Override
	public void size(String mapName, Handler<AsyncResult<Integer>> resultHandler) {

		resultHandler.handle(Future.failedFuture(new UnsupportedOperationException("Unsupported Operation")));
	}

	@Override
	public void increase(String mapName, String key, Handler<AsyncResult<Long>> resultHandler) {
		// INCR treats a missing key as 0, so the first call returns 1; a value that is not integer
		// text, such as stored JSON, makes Redis return an error that becomes a failure.
		redis.incr(getKey(mapName, key), result ->{
			if (result.failed() ) {
				resultHandler.handle(Future.failedFuture(result.cause()));
			} else {
				resultHandler.handle(Future.succeededFuture(result.result()));
			}
		});
	}

	@Override
	public void increaseBy(String mapName, String key, long value, Handler<AsyncResult<Long>> resultHandler) {
		// For example, a stored "10" with value 5 returns 15.
		redis.incrby(getKey(mapName, key), value, result ->{
			if (result.failed() ) {
				resultHandler.handle(Future.failedFuture(result.cause()));
			} else {
				resultHandler.handle(Future.succeededFuture(result.result()));
			}
		});
	}

	@Override
	public void decrease(String mapName, String key, Handler<AsyncResult<Long>> resultHandler) {
		// A missing key counts as 0, so the first call returns -1.
		redis.decr(getKey(mapName, key), result ->{
			if (result.failed() ) {
				resultHandler.handle(Future.failedFuture(result.cause()));
			} else {
				resultHandler.handle(Future.succeededFuture(result.result()));
			}
		});
	}

	@Override
	public void decreaseBy(String mapName, String key, long value, Handler<AsyncResult<Long>> resultHandler) {
		// For example, a stored "10" with value 3 returns 7.
		redis.decrby(getKey(mapName, key), value, result ->{
			if (result.failed() ) {
				resultHandler.handle(Future.failedFuture(result.cause()));
			} else {
				resultHandler.handle(Future.succeededFuture(result.result()));
			}
		});
	}


	// Reports a failure through exitHandler if redis does not answer the ping before the timer fires.
	protected void ping(Vertx vertx, JsonObject config, Handler<AsyncResult<Void>> exitHandler) {
		// The config gives seconds and setTimer wants milliseconds; a value of 5 arms a 5000 ms
		// timer.
		long timerId = vertx.setTimer(config.getLong("connectionTimeoutSeconds") * 1000, timeOut -> {
			exitHandler.handle(Future.failedFuture(new IllegalStateException("timed out(connectionTimeoutSeconds) for ping to redis")));
		});
		redis.ping(pingResult -> {
			// Only an answer before the timer fires cancels it. A failed ping is reported only then,
			// as the timer has already reported the timeout otherwise.
			if (vertx.cancelTimer(timerId) && pingResult.failed()) {
				exitHandler.handle(Future.failedFuture(new IllegalStateException(pingResult.cause())));
			}
		});
	}

	/**
	 * Concatenates with no separator, so ("user", "s1") and ("users", "1") both become "users1"
	 * and share one Redis value.
	 */
	private String getKey(String mapName, String key){
		return mapName + key;
	}
}
