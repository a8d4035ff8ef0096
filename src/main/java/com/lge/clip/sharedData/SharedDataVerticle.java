/*
 * Serves a key-value store over the local event bus. On start it builds an ISharedData backend
 * from the "properties" config object, then registers seven handlers, each on an address derived
 * from one of the config-key constants. Every handler checks the message body, calls the matching
 * asynchronous store operation, and then either replies with the result or fails the message with
 * a SharedDataErrorCode number. Values travel as String, JsonObject or Long; a Long is stored as
 * decimal text and parsed back on get. Handlers use the sharedData field, so start must run before
 * any message arrives.
 */
package com.lge.clip.sharedData;

import com.lge.clip.ClipVerticle;
import com.lge.clip.sharedData.api.ISharedData;
import com.lge.clip.sharedData.api.SharedDataFactory;
import com.lge.clip.sharedData.api.message.SharedDataDecMessage;
import com.lge.clip.sharedData.api.message.SharedDataDecMessageCodec;
import com.lge.clip.sharedData.api.message.SharedDataGetMessage;
import com.lge.clip.sharedData.api.message.SharedDataGetMessageCodec;
import com.lge.clip.sharedData.api.message.SharedDataIncMessage;
import com.lge.clip.sharedData.api.message.SharedDataIncMessageCodec;
import com.lge.clip.sharedData.api.message.SharedDataPutMessage;
import com.lge.clip.sharedData.api.message.SharedDataPutMessageCodec;
import com.lge.clip.sharedData.api.message.SharedDataRemoveMessage;
import com.lge.clip.sharedData.api.message.SharedDataRemoveMessageCodec;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class SharedDataVerticle extends ClipVerticle
{
	/**
	 * Each constant holds a config key. start passes it to getLocalEventBusAddress to get the
	 * address its handler listens on.
	 */
	public static final String CONF_EVENTBUS_SD_PUT = "eventbusSharedDataPut";
	public static final String CONF_EVENTBUS_SD_GET = "eventbusSharedDataGet";
	public static final String CONF_EVENTBUS_SD_REMOVE = "eventbusSharedDataRemove";
	public static final String CONF_EVENTBUS_SD_CLEAR = "eventbusSharedDataClear";
	public static final String CONF_EVENTBUS_SD_SIZE = "eventbusSharedDataSize";
	public static final String CONF_EVENTBUS_SD_INCREASE = "eventbusSharedDataInc";
	public static final String CONF_EVENTBUS_SD_DECREASE = "eventbusSharedDataDec";	
	/**
	 * Key of the config object that is handed to SharedDataFactory as backend settings.
	 */
	public static final String JSON_SD_PROPERTIES = "properties";

	/**
	 * Runs once when the class is loaded, before any instance exists, so each codec is registered
	 * only once. Vertx.currentContext() must be non-null at that moment, which means the class has
	 * to be loaded on a Vert.x thread. Default codecs let senders send these five message types
	 * without naming a codec in DeliveryOptions.
	 */
	static
	{
		EventBus sEventBus = Vertx.currentContext().owner().eventBus();
		
		sEventBus.registerDefaultCodec(SharedDataRemoveMessage.class, new SharedDataRemoveMessageCodec());
		sEventBus.registerDefaultCodec(SharedDataGetMessage.class, new SharedDataGetMessageCodec());
		sEventBus.registerDefaultCodec(SharedDataPutMessage.class, new SharedDataPutMessageCodec());
		sEventBus.registerDefaultCodec(SharedDataIncMessage.class, new SharedDataIncMessageCodec());
		sEventBus.registerDefaultCodec(SharedDataDecMessage.class, new SharedDataDecMessageCodec());
	}
	
	/**
	 * Set in start and shared by all seven handlers.
	 */
	private ISharedData sharedData = null;

	/**
	 * < Get a data from the map, if the map or the key is empty, get fail >
	 * 
	 * @param message Message<SharedDataGetMessage> message
	 */
	Handler<Message<SharedDataGetMessage>> getHandler = message -> {
		// A null or empty map or key fails with ILLEGAL_ARGUMENT (1). The failure text echoes all
		// three fields to help the sender see which one was wrong.
		String map = message.body().getMapName();
		String key = message.body().getKey();
		Class valueType = message.body().getValueType();
		
		if (StringUtils.isEmpty(map) || StringUtils.isEmpty(key))
		{
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "map: " + map + ", key: " + key + ", valueType: " + valueType);
			return;
		}
		
		// The type is matched by identity against String, JsonObject and Long. Any other class,
		// including null, falls to the last branch and fails with code 1.
		if(valueType == String.class) {
			sharedData.getString(map, key, result -> {
				if (result.succeeded())
				{
					message.reply(result.result());
				}
				else
				{
					// A NullPointerException from the store is read as "no such key" and reported
					// as NO_DATA (2). Any other cause becomes FAIL (0), with the exception's
					// toString as the message.
					if(result.cause() instanceof NullPointerException) {
						message.fail(SharedDataErrorCode.NO_DATA.getCode(), result.cause().getMessage());
					} else {
						message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
					}
				}
			});
		} else if(valueType == JsonObject.class) {
			sharedData.getJson(map, key, result -> {
				if (result.succeeded())
				{
					message.reply(result.result());
				}
				else
				{
					if(result.cause() instanceof NullPointerException) {
						message.fail(SharedDataErrorCode.NO_DATA.getCode(), result.cause().getMessage());
					} else {
						message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
					}
				}
			});
		}else if(valueType == Long.class) {
			// Long values are read back as strings because put stores them as decimal text. A
			// stored "42", for example, is parsed and the reply is 42L.
			sharedData.getString(map, key, result -> {
				if (result.succeeded())
				{
					message.reply(Long.valueOf(result.result()));
				}
				else
				{
					if(result.cause() instanceof NullPointerException) {
						message.fail(SharedDataErrorCode.NO_DATA.getCode(), result.cause().getMessage());
					} else {
						message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
					}
				}
			});
		}else {
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "invalid data type");
			return;
		}
	};

	/**
	 * < Put a string|json to the map with the key, if the map or the key or the string|json is null, put fail >
	 * 
	 * @param message Message<SharedDataPutMessage> message
	 */
	Handler<Message<SharedDataPutMessage>> putHandler = message -> {
		// The put message carries the map, key, value and an optional ttl. The value's runtime
		// type decides which store call is made.
		SharedDataPutMessage args = message.body();
		String map = args.getMapName();
		String key = args.getKey();
		Object value = args.getValue();
		
		// Unlike get and remove, a null value is also rejected here, with code 1.
		if (StringUtils.isEmpty(map) || StringUtils.isEmpty(key) || Objects.isNull(value))
		{
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "map or key or value is empty");
			return;
		}
		
		// A ttl of zero selects the overload without a ttl. Any other value, negative included, is
		// passed through unchanged to the ttl overload.
		if(args.getTtl() != 0L) {
			long ttl = args.getTtl();
			
			put(map, key, value, ttl, result -> {
						if (result.succeeded())
						{
							// A successful put replies with a null body, so the sender only learns
							// that it succeeded.
							message.reply(null);
						}
						else
						{
							message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
						}
					});				
		}else {
			put(map, key, value, result -> {
						if (result.succeeded())
						{
							message.reply(null);
						}
						else
						{
							message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
						}
					});				
		}
	};

	/**
	 * < Remove a data from the map, if the map or the key is null, remove fail >
	 * 
	 * @param message Message<SharedDataRemoveMessage> message
	 */
	Handler<Message<SharedDataRemoveMessage>> removeHandler = message -> {
		String map = message.body().getMapName();
		String key = message.body().getKey();
		
		// Same argument check as get. Removal replies null on success and FAIL (0) on any store
		// error.
		if (StringUtils.isEmpty(map) || StringUtils.isEmpty(key))
		{
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "map: " + map + ", key: " + key);
			return;
		}
		sharedData.remove(map, key, result -> {
			if (result.succeeded())
			{
				message.reply(null);
			}
			else
			{
				message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
			}
		});				
	};

	/**
	 * < Clear all datas in the map >
	 * 
	 * @param message Message<String> message
	 */
	Handler<Message<String>> clearHandler = message -> {
		// For clear and size, the message body is the map name itself, not a message object.
		String map = message.body();

		if (StringUtils.isEmpty(map))
		{
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "map: " + map);
			return;
		}

		sharedData.clear(map, result -> {
			if (result.succeeded())
			{
				message.reply(null);
			}
			else
			{
				// A backend that cannot carry out the operation signals it with
				// UnsupportedOperationException, which is mapped to UNSUPPORTED_OPERATION (3). The
				// same mapping is used by size, inc and dec.
				if(result.cause() instanceof UnsupportedOperationException) {
					message.fail(SharedDataErrorCode.UNSUPPORTED_OPERATION.getCode(), result.cause().getMessage());
				} else {
					message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
				}
			}
		});
	};

	/**
	 * < Get the number of datas in the map >
	 * 
	 * @param message Message<String> message
	 */
	Handler<Message<String>> sizeHandler = message -> {
		String map = message.body();

		if (StringUtils.isEmpty(map))
		{
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "map: " + map);
			return;
		}

		sharedData.size(map, result -> {
			if (result.succeeded())
			{
				// Replies with whatever value the store's size callback produced.
				message.reply(result.result());
			}
			else
			{
				if(result.cause() instanceof UnsupportedOperationException) {
					message.fail(SharedDataErrorCode.UNSUPPORTED_OPERATION.getCode(), result.cause().getMessage());
				} else {
					message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
				}
			}
		});
	};

	/**
	 * < Increases by the given value the data in the map indicated by the key, if the map or the key is empty, not increases. >
	 * 
	 * @param message Message<SharedDataIncMessage> message
	 */
	Handler<Message<SharedDataIncMessage>> incHandler = message -> {
		// The increment message holds the map, key and amount. The reply carries the value the
		// store reports after the change.
		SharedDataIncMessage args = message.body();
		String map = args.getMapName();
		String key = args.getKey();

		if (StringUtils.isEmpty(map) || StringUtils.isEmpty(key))
		{
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "map or key is empty");
			return;
		}

		// The amount is passed to increaseBy exactly as received; a negative amount is not
		// rejected here.
		long inc = args.getVariation();
		
		sharedData.increaseBy(map, key, inc, result -> {
			if (result.succeeded())
			{
				message.reply(result.result());
			}
			else
			{
				if(result.cause() instanceof UnsupportedOperationException) {
					message.fail(SharedDataErrorCode.UNSUPPORTED_OPERATION.getCode(), result.cause().getMessage());
				} else {
					message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
				}
			}
		});				
	};

	/**
	 * < Decreases by the given value the data in the map indicated by the key, if the map or the key is empty, not decreases. >
	 * 
	 * @param message Message<SharedDataDecMessage> message
	 */
	Handler<Message<SharedDataDecMessage>> decHandler = message -> {
		SharedDataDecMessage args = message.body();
		String map = args.getMapName();
		String key = args.getKey();

		if (StringUtils.isEmpty(map) || StringUtils.isEmpty(key))
		{
			message.fail(SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode(), "map or key is empty");
			return;
		}

		// dec holds the amount passed to decreaseBy. Its sign is not checked.
		long dec = args.getVariation();
		
		sharedData.decreaseBy(map, key, dec, result -> {
			if (result.succeeded())
			{
				message.reply(result.result());
			}
			else
			{
				if(result.cause() instanceof UnsupportedOperationException) {
					message.fail(SharedDataErrorCode.UNSUPPORTED_OPERATION.getCode(), result.cause().getMessage());
				} else {
					message.fail(SharedDataErrorCode.FAIL.getCode(), result.cause().toString());
				}
			}
		});				
	};

	/**
	 * < Send exit request with the cause of the given result >
	 * @param result AsyncResult<Void> result
	 */
	Handler<AsyncResult<Void>> exitHandler = result -> sendExitRequest(result.cause().toString());
	
	/**
	 * < Start Verticle and register local eventbus handler >
	 */
	@Override
	public void start()
	{
		super.start();
		
		// The store is built from the nested "properties" object together with exitHandler.
		sharedData = SharedDataFactory.createSharedData(vertx, config.getJsonObject(JSON_SD_PROPERTIES), exitHandler);
		
		// A null store means the factory could not build one. An exit request is sent, and
		// execution still continues to the handler registrations below.
		if (Objects.isNull(sharedData)) 
		{
			sendExitRequest("init fail");
		}
		
		// The registration order has no effect on routing, since each handler has its own address.
		registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_SD_GET), getHandler);
		registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_SD_PUT), putHandler);
		registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_SD_REMOVE), removeHandler);
		registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_SD_CLEAR), clearHandler);
		registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_SD_SIZE), sizeHandler);
		registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_SD_INCREASE), incHandler);	
		registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_SD_DECREASE), decHandler);	
	}
	
	/**
	 * Dispatches on the value's runtime type. String and JsonObject are stored natively and Long
	 * as its decimal string, so 42L becomes "42". Any other type fails without touching the store.
	 */
	private void put(String map, String key, Object value, Handler<AsyncResult<Void>> completionHandler) {

		if(value instanceof String) {
			sharedData.putString(map, key, (String) value, completionHandler);
			
		} else if(value instanceof JsonObject) {
			sharedData.putJson(map, key, (JsonObject) value, completionHandler);
			
		} else if(value instanceof Long) {
			sharedData.putString(map, key, value.toString(), completionHandler);
		} else {
			completionHandler.handle(Future.failedFuture(new IllegalArgumentException("invalid data type")));
		}
	}
	
	/**
	 * Same type dispatch as the overload without a ttl, but the ttl is forwarded. For example, 7L
	 * with ttl 5000 becomes putString(map, key, "7", 5000, ...). Unsupported types fail with
	 * IllegalArgumentException without calling the store.
	 */
	private void put(String map, String key, Object value, long ttl, Handler<AsyncResult<Void>> completionHandler) {

		if(value instanceof String) {
			sharedData.putString(map, key, (String) value, ttl, completionHandler);
			
		} else if(value instanceof JsonObject) {
			sharedData.putJson(map, key, (JsonObject) value, ttl, completionHandler);
		
		} else if(value instanceof Long) {
			sharedData.putString(map, key, value.toString(), ttl, completionHandler);
		} else {
			completionHandler.handle(Future.failedFuture(new IllegalArgumentException("invalid data type")));
		}
	}
	
	/**
	 * < Stop Verticle >
	 */
	@Override
	public void stop()
	{
		// Only delegates to ClipVerticle. The sharedData store is not closed or released here.
		super.stop();
	}
}
