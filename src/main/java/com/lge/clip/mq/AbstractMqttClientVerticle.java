/*
 * Connects a Vert.x verticle to MQTT through the event bus: subclasses supply the connect,
 * publish, subscribe and unsubscribe operations, and this base wires them to event bus handlers.
 * init reads the mqttConnectOptions object from ClipConfig, and start opens the configured
 * connections and registers the handlers inside each connect callback, so requests are served only
 * after a connect attempt has completed. Each handler checks its message, calls the matching
 * abstract operation and answers with an empty reply or a failure carrying an MqttErrorCode code.
 * Every instance that enables publishing opens a publisher connection, but only instance 1 opens
 * the subscriber connection.
 */
package com.lge.clip.mq;

import com.lge.clip.ClipConfig;
import com.lge.clip.ClipVerticle;
import com.lge.clip.mq.message.PublishMessage;
import com.lge.clip.mq.message.PublishMessageCodec;
import com.lge.clip.mq.message.SubscribeMessage;
import com.lge.clip.mq.message.SubscribeMessageCodec;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public abstract class AbstractMqttClientVerticle extends ClipVerticle implements IMqtt {

	/**
	 * Config keys handed to getLocalEventBusAddress and getEventBusAddress to obtain the addresses
	 * that the publish, subscribe and unsubscribe handlers are registered on.
	 */
	public static final String CONF_EVENTBUS_PUBLISH = "eventbusPublish";
	public static final String CONF_EVENTBUS_SUBSCRIBE = "eventbusSubscribe";
	public static final String CONF_EVENTBUS_UNSUBSCRIBE = "eventbusUnsubscribe";

	public static final String JSON_MQTT_TOPIC = "mqttTopic";
	public static final String JSON_MQTT_PAYLOAD = "mqttPayload";
	public static final String JSON_EVENTBUS_CALLBACK = "eventbusCallback";

	protected static final String MQTT_QOS_LEVEL = "qosLevel";
	protected static final String ID_PUBLISHER = "Pub";
	protected static final String ID_SUBSCRIBER = "Sub";
	protected static final String CONF_MQTT_CONNECT_OPTIONS = "mqttConnectOptions";
	/**
	 * This flag and the one below are read with getBoolean and unboxed in start, so both must be
	 * set in the verticle config.
	 */
	public static final String CONF_USE_SUBSCRIBE_CONNECTION = "useSubscribeConnections";
	protected static final String CONF_USE_PUBLISH_CONNECTION = "usePublishConnections";
	protected JsonObject mqttConnectionOptions;

	static {
		// Runs once, when the class is loaded, and registers the codecs on the event bus of the
		// current Vert.x context, so the class must first be loaded on a thread that has one;
		// after that, PublishMessage and SubscribeMessage bodies can be sent without naming a
		// codec.
		EventBus eventBus = Vertx.currentContext().owner().eventBus();
		eventBus.registerDefaultCodec(PublishMessage.class, new PublishMessageCodec());
		eventBus.registerDefaultCodec(SubscribeMessage.class, new SubscribeMessageCodec());
	}

	public AbstractMqttClientVerticle() {
	}

	@Override
	public void init(Vertx vertx, Context context) {
		super.init(vertx, context);

		// The options are read once here and passed unchanged to both connect calls; a missing
		// object is logged and reported through sendExitRequest.
		mqttConnectionOptions = new JsonObject(ClipConfig.getInstance()).getJsonObject(CONF_MQTT_CONNECT_OPTIONS);
		if (Objects.isNull(mqttConnectionOptions)) {
			logger.error("mqttConnectionConfigs is null");
			sendExitRequest("mqttConnectionConfigs is null");
		}
	}

	@Override
	public void start() {
		super.start();
		// Each instance with publishing enabled opens its own publisher connection, and its
		// handler goes on the local publish address.
		if (config.getBoolean(CONF_USE_PUBLISH_CONNECTION)) {
			connectPublisher(mqttConnectionOptions, result -> {
				if (result.failed()) {
					logger.error(result.cause());
					sendExitRequest(result.cause());
				}
				registerClipLocalEventBusHandler(getLocalEventBusAddress(CONF_EVENTBUS_PUBLISH), publishHandler);
			});
		}
		// only the first instance holds the subscriber connection
		if (config.getBoolean(CONF_USE_SUBSCRIBE_CONNECTION) && Objects.equals(instanceId, 1)) {
			logger.info("+connectSubscriber");
			connectSubscriber(mqttConnectionOptions, result -> {
				if (result.failed()) {
					logger.error(result.cause());
					sendExitRequest(result.cause());
				}
				// Only the instance holding the subscriber connection registers these two
				// handlers, through the non-local registration.
				registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_SUBSCRIBE), subscribeHandler);
				registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_UNSUBSCRIBE), unsubscribeHandler);
			});
		}
	}

	@Override
	public abstract void connectPublisher(JsonObject connectionOptions, Handler<AsyncResult<Void>> completionHandler);

	@Override
	public abstract void connectSubscriber(JsonObject connectionOptions, Handler<AsyncResult<Void>> completionHandler);

	@Override
	public abstract void publish(String topic, byte[] payload, Handler<AsyncResult<Void>> completionHandler);

	@Override
	public abstract void subscribe(String topic, String callbackAddress, Handler<AsyncResult<Void>> completionHandler);

	@Override
	public abstract void unsubscribe(String topic, String callbackAddress, Handler<AsyncResult<Void>> completionHandler);

	/**
	 * A blank topic or null payload is rejected with ILLEGAL_ARGUMENT (code 1) before the client
	 * is touched, but an empty payload array passes. A publish failure fails the message with FAIL
	 * (code 0) and the cause text, and success replies with a null body.
	 */
	Handler<Message<PublishMessage>> publishHandler = message -> {
		PublishMessage req = message.body();
		String topic = req.getTopic();
		byte[] payload = req.getPayload();

		if (StringUtils.isBlank(topic) || Objects.isNull(payload)) {
			logger.error("MQTT : publish failed, ILLEGAL_ARGUMENT");
			message.fail(MqttErrorCode.ILLEGAL_ARGUMENT.getCode(), "topic or payload is null");
			return;
		}

		publish(topic, payload, result -> {
			if (result.failed()) {
				logger.error("MQTT : publish failed, " + result.cause());
				message.fail(MqttErrorCode.FAIL.getCode(), result.cause().toString());
			} else {
				logger.trace("MQTT : publish done: " + topic);
				message.reply(null);
			}
		});
	};

	Handler<Message<SubscribeMessage>> subscribeHandler = message -> {
		SubscribeMessage req = message.body();
		String topic = req.getTopic();
		String messageConsumerAddress = req.getSubscriberAddress();

		// Both the topic and the subscriber address must be non-blank; e.g. topic "a/b" with
		// address " " fails with code 1 and the text "topic: a/b, callback:  ".
		if (StringUtils.isBlank(topic) || StringUtils.isBlank(messageConsumerAddress)) {
			message.fail(MqttErrorCode.ILLEGAL_ARGUMENT.getCode(), "topic: " + topic + ", callback: " + messageConsumerAddress);
			return;
		}

		// The subscriber address is passed as callbackAddress, and the reply only reports whether
		// subscribe succeeded.
		subscribe(topic, messageConsumerAddress, result -> {
			if (result.failed()) {
				message.fail(MqttErrorCode.FAIL.getCode(), result.cause().toString());
			} else {
				message.reply(null);
			}
		});
	};

	Handler<Message<SubscribeMessage>> unsubscribeHandler = message -> {
		SubscribeMessage req = message.body();
		String topic = req.getTopic();
		String messageConsumerAddress = req.getSubscriberAddress();

		if (StringUtils.isBlank(topic) || StringUtils.isBlank(messageConsumerAddress)) {
			message.fail(MqttErrorCode.ILLEGAL_ARGUMENT.getCode(), "topic: " + topic + ", callback: " + messageConsumerAddress);
			return;
		}

		unsubscribe(topic, messageConsumerAddress, result -> {
			if (result.failed()) {
				// An IllegalStateException from unsubscribe is the one failure mapped to
				// NOT_SUBSCRIBED (code 3); every other cause becomes FAIL (code 0).
				if (result.cause() instanceof IllegalStateException) {
					message.fail(MqttErrorCode.NOT_SUBSCRIBED.getCode(), result.cause().toString());
				} else {
					message.fail(MqttErrorCode.FAIL.getCode(), result.cause().toString());
				}
			} else {
				message.reply(null);
			}
		});
	};

}
