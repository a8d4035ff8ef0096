package com.lge.clip;

import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.DateTimeUtil;
import com.lge.clip.util.FileUtil;
import com.lge.clip.util.SecureRandomGenerator;
import com.lge.clip.util.indexlogger.IndexLogger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * ClipVerticle is a base class embodies CLIP verticles. ClipVerticle uses
 * json-configuration files. Verticles communicate with each other through
 * EventBus.
 */
public abstract class ClipVerticle extends AbstractVerticle {
	// verticle instance id starts with 1.
	protected static final String CONF_VERTICAL_INSTANCES = "verticleInstances";
	/**
	 * getInstanceId() numbers instances of a class 1, 2, 3, … from the first merge.
	 */
	protected static final int START_INSTANCE_ID = 1;
	protected static final String CONF_EVENTBUS_TIMEOUT_MS = "eventbusTimeoutMs";

	private static final String CONF_SECURE_RANDOM_DEFAULT_BYTE_LENGTH = "secureRandomDefaultByteLength";
	private static final String CONF_DATE_TIME_FORMAT = "dateTimeFormat";

	protected Logger logger = null;
	protected JsonObject config = null;
	protected EventBus eventBus = null;
	protected boolean useLocalEventBus = true;
	protected HashMap<String, MessageConsumer<?>> consumers = null;
	protected int instanceId = 0;
	protected FeatureRouter featureRouter = null;

	/**
	 * Static, so it is shared by every ClipVerticle in this JVM and keyed by class name. Counts
	 * are never decremented, so a redeployed class keeps counting up.
	 */
	protected static ConcurrentHashMap<String, Integer> sVerticleMap = new ConcurrentHashMap<>();

	@Override
	public void start() {
		logger = LoggerFactory.getLogger(this.getClass());
		eventBus = vertx.eventBus();
		instanceId = getInstanceId();
		consumers = new HashMap<>();

		// config must be set before configureUseLocalEventbus and setConfigurationValue, which
		// both read it.
		config = context.config();

		configureUseLocalEventbus(true);

		setConfigurationValue();

		// featureRouter is created last, so sendExitRequest must not run before start() returns.
		featureRouter = new FeatureRouter(eventBus, getCommonConfig(), logger);
	}

	private int getInstanceId() {
		String verticleName = this.getClass().getName();
		// The first call for a class name stores 1 and returns it; later calls add 1, e.g. the
		// third instance gets 3.
		return sVerticleMap.merge(verticleName, 1, Integer::sum);
	}

	protected void setConfigurationValue() {
		// These are static setters, so each starting verticle applies its own commonConfig values
		// to them.
		SecureRandomGenerator.setDefaultByteLength(getCommonConfig().getInteger(CONF_SECURE_RANDOM_DEFAULT_BYTE_LENGTH));
		
		DateTimeUtil.setTimeFormat(getCommonConfig().getString(CONF_DATE_TIME_FORMAT));

		logger.info("starting " + config.getString("verticlePath") + " verticle");
		logger.info("config:" + config);
	}

	/**
	 * Get commonConfig Json object
	 *
	 * @return commonConfig Json object
	 */
	protected JsonObject getCommonConfig() {
		return config.getJsonObject("commonConfig");
	}

	/**
	 * Set useLocalEventbus if useLocalEventbus is not defined in the
	 * json-configuration-file, it sets by a given defaultValue.
	 *
	 * @param defaultValue
	 *            default value
	 */
	protected void configureUseLocalEventbus(boolean defaultValue) {
		// The default is used only when the key is absent from this verticle's config.
		useLocalEventBus = config.getBoolean("useLocalEventbus", defaultValue);
	}

	/**
	 * Get EventBus address appended with UUID
	 *
	 * @param configProperty
	 *            a key of config JSON object
	 * @return EventBus address
	 */
	protected String getLocalEventBusAddress(String configProperty) {
		return getLocalEventBusAddress(getCommonConfig(), configProperty);
	}

	/**
	 * Return Local EventBus address
	 *
	 * @param commonConfig
	 *            config value stored by each micro service verticle
	 * @param configProperty
	 *            service_name of each micro server
	 * @return EventBus address (service_name + uuid)
	 */
	public static String getLocalEventBusAddress(JsonObject commonConfig, String configProperty) {
		// For example, a property value "mapper" with uuid "a1" gives "mapper_a1". A missing key
		// becomes the text "null" in the address.
		return commonConfig.getString(configProperty) + "_" + commonConfig.getString("uuid");
	}

	/**
	 * This method defines global eventBus returns the address of global eventbus.
	 *
	 * @param configProperty
	 *            name of eventbus address
	 * @return eventBus address
	 */
	protected String getGlobalEventBusAddress(String configProperty) {
		return getCommonConfig().getString(configProperty);
	}

	/**
	 * This method returns an address of EventBus If useLocalEventBus is true
	 * (default), it returns the local eventbus address.
	 *
	 * @param configProperty
	 *            eventBus address string of json-configuration
	 * @return eventBus address
	 */
	protected String getEventBusAddress(String configProperty) {
		if (useLocalEventBus) {
			return getLocalEventBusAddress(configProperty);
		} else {
			return getGlobalEventBusAddress(configProperty);
		}
	}

	/**
	 * Same form as the local address, but the caller supplies the uuid instead of this server's.
	 */
	protected String getEventBusAddressWithUuid(String configProperty, String uuid) {
		return getCommonConfig().getString(configProperty) + "_" + uuid;
	}

	/**
	 * Get server's UUID
	 *
	 * @return server's UUID
	 */
	protected String getServerUuid() {
		return getServerUuid(getCommonConfig());
	}

	/**
	 * Get server's UUID
	 *
	 * @param commonConfig
	 *            Common Config JsonObject
	 * @return server's UUID
	 */
	public static String getServerUuid(JsonObject commonConfig) {
		return commonConfig.getString("uuid");
	}

	/**
	 * Register EventBus handler across EventBus network. If registering a handler
	 * is failed, a error log message generated.
	 *
	 * @param address
	 *            address of eventbus
	 * @param handler
	 *            eventbus handler
	 * @param <T>
	 *            data type of message delivered by eventbus
	 */
	protected <T> void registerClipEventBusHandler(String address, Handler<Message<T>> handler) {

		if (useLocalEventBus) {
			// The map holds one consumer per address. Registering the same address again replaces
			// the entry, and the earlier consumer stays registered.
			consumers.put(address, registerClipLocalEventBusHandler(eventBus, logger, address, handler));
		} else {
			consumers.put(address, registerClipGlobalEventBusHandler(eventBus, logger, address, handler));
		}
	}

	protected <T> void registerClipLocalEventBusHandler(String address, Handler<Message<T>> handler) {

		consumers.put(address, registerClipLocalEventBusHandler(eventBus, logger, address, handler));
	}

	protected <T> void registerClipGlobalEventBusHandler(String address, Handler<Message<T>> handler) {
		consumers.put(address, registerClipGlobalEventBusHandler(eventBus, logger, address, handler));
	}

	/**
	 * Register EventBus handler across the EventBus cluster. If registering a
	 * handler is failed, a error log message generated.
	 *
	 * @param eventBus
	 *            a eventBus instance
	 * @param logger
	 *            Logger instance
	 * @param address
	 *            address of eventbus
	 * @param handler
	 *            eventbus handler
	 * @param <T>
	 *            data type of message delivered by eventbus
	 * @return MessageConsumer instance
	 */
	public static <T> MessageConsumer<T> registerClipLocalEventBusHandler(EventBus eventBus, Logger logger,
			String address, Handler<Message<T>> handler) {
		// localConsumer does not propagate the registration to other cluster nodes.
		MessageConsumer<T> consumer = eventBus.localConsumer(address, handler);

		// Registration completes asynchronously; the consumer is returned before this handler
		// runs.
		consumer.completionHandler(asyncResult -> {
			if (asyncResult.succeeded()) {
				logger.info(address + " handler has been registered across the cluster");
			} else {
				logger.error(address + " handler register error:" + asyncResult.cause().getMessage());
			}
		});
		return consumer;
	}

	public static <T> MessageConsumer<T> registerClipLocalEventBusHandler(EventBus eventBus, IndexLogger logger,
			String address, Handler<Message<T>> handler) {
		MessageConsumer<T> consumer = eventBus.localConsumer(address, handler);

		consumer.completionHandler(asyncResult -> {
			if (asyncResult.succeeded()) {
				logger.info(address + " handler has been registered across the cluster");
			} else {
				logger.error(address + " handler register error:" + asyncResult.cause().getMessage());
			}
		});
		return consumer;
	}

	public static <T> MessageConsumer<T> registerClipGlobalEventBusHandler(EventBus eventBus, Logger logger,
			String address, Handler<Message<T>> handler) {

		// consumer() also registers on other nodes when the event bus is clustered.
		MessageConsumer<T> consumer = eventBus.consumer(address, handler);

		consumer.completionHandler(asyncResult -> {
			if (asyncResult.succeeded()) {
				logger.info(address + " handler has been registered across the cluster");
			} else {
				logger.error(address + " handler register error:" + asyncResult.cause().getMessage());
			}
		});
		return consumer;
	}

	/**
	 * Unregister EventBus handler with a specified address across EventBus network.
	 * If unregistering a handler is failed, an error log message generated. This
	 * method only unregisters eventBus handler added by this same verticle
	 *
	 * @param address
	 *            address of EventBus
	 */
	protected void unregisterClipEventBusHandler(String address) {
		// The address must have been registered through this verticle; otherwise the lookup gives
		// null and unregister throws NullPointerException. The map entry is not removed.
		unregisterClipEventBusHandler(consumers.get(address), logger, address);
	}

	/**
	 * Unregister EventBus handler with a specified address across EventBus network.
	 * If unregistering a handler is failed, an error log message generated.
	 *
	 * @param consumer
	 *            MessageConsumer instance
	 * @param logger
	 *            Logger instance
	 * @param address
	 *            address of EventBus
	 * @param <T>
	 *            data type of message delivered by eventBus
	 */
	public static <T> void unregisterClipEventBusHandler(MessageConsumer<T> consumer, Logger logger, String address) {
		consumer.unregister(asyncResult -> {
			if (asyncResult.succeeded()) {
				logger.info(address + " handler has been unregistered across the cluster");
			} else {
				logger.error(address + " handler unregister error: " + asyncResult.cause().getMessage());
			}
		});
	}

	public static <T> void unregisterClipEventBusHandler(MessageConsumer<T> consumer, IndexLogger logger,
			String address) {
		consumer.unregister(asyncResult -> {
			if (asyncResult.succeeded()) {
				logger.info(address + " handler has been unregistered across the cluster");
			} else {
				logger.error(address + " handler unregister error: " + asyncResult.cause().getMessage());
			}
		});
	}

	protected void replyJsonAndLogFrom(Message<JsonObject> message, JsonObject respJson, String from) {
		// The reply is sent first. A missing "success" key unboxes null and throws after the reply
		// has already gone out.
		message.reply(respJson);
		if (respJson.getBoolean("success")) {
			if (logger.isDebugEnabled()) {
				// The debug guard skips building the pretty-printed JSON when debug is off.
				logger.debug(message.address() + " response json from " + from + ", txId:" + respJson.getString("txId")
						+ "\n" + respJson.encodePrettily());
			}
		} else {
			logger.error(message.address() + " response json from " + from + ", txId:" + respJson.getString("txId")
					+ "\n" + respJson.encodePrettily());
		}
	}

	/**
	 * reply JSON to requester and records logs
	 *
	 * @param message
	 *            EventBus message
	 * @param respJson
	 *            response json
	 * @param successMsg
	 *            success message string
	 */
	protected void replySuccessJsonAndLog(Message<JsonObject> message, JsonObject respJson, String successMsg) {

		// Overwrites "success" and "message" in the caller's own JsonObject before replying.
		respJson.put("success", true);
		respJson.put("message", successMsg);

		message.reply(respJson);
		if (logger.isDebugEnabled()) {
			logger.debug(message.address() + " response json, txId:" + respJson.getString("txId") + "\n"
					+ respJson.encodePrettily());
		}
	}

	protected void replyErrorJsonAndLog(Message<JsonObject> message, JsonObject respJson, String errorMsg) {

		respJson.put("success", false);
		respJson.put("message", errorMsg);

		message.reply(respJson);
		logger.error(message.address() + " response json, txId:" + respJson.getString("txId") + "\n"
				+ respJson.encodePrettily());
	}

	protected void replySuccessAndLog(Message<JsonObject> message, String successMsg) {

		// Replies with a bare boolean, not JSON; the requester must expect Boolean.
		message.reply(true);
		if (logger.isDebugEnabled()) {
			logger.debug(message.address() + ", successMsg: " + successMsg);
		}
	}

	protected void replyErrorAndLog(Message<JsonObject> message, String errorMsg) {

		// Unlike replyErrorJsonAndLog, this logs the error at debug level only.
		message.reply(false);
		if (logger.isDebugEnabled()) {
			logger.debug(message.address() + ", errorMsg: " + errorMsg);
		}
	}

	/**
	 * When HTTP request is failed, responds error message to client.
	 *
	 * @param req
	 *            HttpServerRequest instance
	 * @param errorMsg
	 *            error massage string
	 */
	protected void respondHttpErrorAndLog(HttpServerRequest req, String errorMsg) {

		// A fixed placeholder txId is logged for failures that happen before a txId exists.
		respondHttpErrorAndLog(req, errorMsg, "TXID_ERROR_BEFORE_TXID_ISSUED");
	}

	/**
	 * When HTTP request is failed, responds error message to client.
	 *
	 * @param req
	 *            HttpServerRequest instance
	 * @param errorMsg
	 *            error massage string
	 * @param txId
	 *            transaction ID
	 */
	protected void respondHttpErrorAndLog(HttpServerRequest req, String errorMsg, String txId) {

		// Errors go out as HTTP 200 with a plain-text body, so clients must read the body to
		// detect failure.
		req.response().setStatusCode(200);
		req.response().putHeader("Content-Type", "text/plain");
		req.response().end(errorMsg);
		logger.error("response http message:" + errorMsg + ", txId:" + txId);
	}

	/**
	 * publish message to EventBus and records logs
	 *
	 * @param <T>
	 *            data type of message delivered by EventBus
	 * @param eventBus
	 *            EventBus instance
	 * @param logger
	 *            Logger instance
	 * @param receiver
	 *            receiver address of EventBus
	 * @param message
	 *            a message object
	 * @return EventBus instance
	 */
	public static <T> EventBus publishToEventBus(EventBus eventBus, Logger logger, String receiver, T message) {
		if (logger.isDebugEnabled()) {
			// A null message is handled here. The instance overload below calls toString()
			// directly and throws when debug is on and the message is null.
			if (Objects.nonNull(message)) {
				logger.debug("request json message to " + receiver + " , messsage : " + message.toString());
			} else {
				logger.debug("request json message to " + receiver + ", message is null");
			}
		}
		// Publish delivers to every consumer on the address and expects no reply.
		return eventBus.publish(receiver, message);
	}

	/**
	 * publish message to EventBus and records logs
	 *
	 * @param <T>
	 *            data type of message delivered by EventBus
	 * @param sender
	 *            sender address string of EventBus
	 * @param receiver
	 *            receiver address string of EventBus
	 * @param message
	 *            a message object
	 * @return EventBus instance
	 */
	protected <T> EventBus publishToEventBus(String sender, String receiver, T message) {
		if (logger.isDebugEnabled()) {
			logger.debug(sender + " request json message to " + receiver + " , messsage : " + message.toString());
		}
		return eventBus.publish(receiver, message);
	}

	/**
	 * print received temp json message for debugging
	 *
	 * @param receiver
	 *            receiver address string of EventBus
	 * @param json
	 *            a object of JsonObject
	 */
	protected void debugJson(String receiver, JsonObject json) {
		debugJson(logger, receiver, json);
	}

	/**
	 * print received temp json message for debugging
	 *
	 * @param logger
	 *            Logger instance
	 * @param receiver
	 *            receiver address string of EventBus
	 * @param json
	 *            a object of JsonObject
	 */
	public static void debugJson(Logger logger, String receiver, JsonObject json) {
		if (logger.isDebugEnabled()) {
			logger.debug(receiver + " is called, received message, txId:" + json.getString("txId") + "\n"
					+ json.encodePrettily());
		}
	}

	public static void debugJson(IndexLogger logger, String receiver, JsonObject json) {
		if (logger.isDebugEnabled()) {
			logger.debug(receiver + " is called, received message, txId:" + json.getString("txId") + "\n"
					+ json.encodePrettily());
		}
	}

	/**
	 * Get private space path
	 *
	 * @param deployRepository
	 *            deploy repository path
	 * @param deployKey
	 *            deploy key string
	 * @return private space path string
	 */
	protected static String getPrivateSpace(String deployRepository, String deployKey) {
		return getPrivateSpace(deployRepository, deployKey, null);
	}

	/**
	 * Get private space path
	 *
	 * @param deployRepository
	 *            deploy repository path
	 * @param deployKey
	 *            deploy key string
	 * @param txId
	 *            transaction id string
	 * @return private space path string
	 */
	protected static String getPrivateSpace(String deployRepository, String deployKey, String txId) {
		// For example, ("/repo", "key", "tx1") gives "/repo/key/tx1"; a null or empty txId gives
		// "/repo/key".
		StringBuilder path = new StringBuilder(deployRepository + "/" + deployKey);
		if (StringUtils.isNotEmpty(txId)) {
			path.append("/" + txId);
		}

		return path.toString();
	}

	/**
	 * Remove a directory and all files and directories in the dir to be deleted
	 *
	 * @param path
	 *            path to remove
	 * @param remover
	 *            name of the caller, used in the error log
	 * @param txId
	 *            transaction id string
	 */
	protected void rmdirs(String path, String remover, String txId) {
		try {
			// Failures are only logged; the caller is not told the removal failed.
			FileUtil.rmdirs(path);
		} catch (IOException e) {
			logger.error(remover + " cannot remove path:" + path + ", error message:" + e.getMessage() + ", txId:"
					+ txId);
		}
	}

	/**
	 * Unregister this verticle's EventBus handlers and stop the verticle. The EventBus itself is
	 * shared by every verticle of this Vert.x and stays open.
	 */

	@Override
	public void stop() {
		if (consumers != null) {
			consumers.forEach((address, consumer) -> unregisterClipEventBusHandler(consumer, logger, address));
		}
		logger.info(config.getString("verticlePath") + " verticle is stopped");
	}

	protected void sendExitRequest(String cause) {
		// Delivered through FeatureRouter to the address configured under "eventbusExit", with
		// this class name as producer.
		featureRouter.route(getEventBusAddress("eventbusExit"),
				new ExitMessage(this.getClass().getName(), cause));
	}

	protected void sendExitRequest(Throwable t) {
		sendExitRequest(t.toString());
	}
}
