package com.lge.clip.api;

import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.mq.DeviceMessage;
import com.lge.clip.mq.DeviceMessageCodec;
import com.lge.clip.mq.MqttErrorCode;
import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.indexlogger.IndexLogger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Device connects MQTT traffic to per-command handlers. Outgoing messages are published to prefix
 * + deviceId + suffix.
 */
public class Device {
    private static final String EVENT_DEVICE_REBOOT = "dev_reboot";
    private static final String EVENT_DEVICE_WRITE_DATA = "dev_wdata";
    private static final String EVENT_DEVICE_REQUEST_DATA = "dev_rdata";
    private static final String EVENT_DEVICE_RECONNECT = "apm_reconnect";
    private static final String KEY_KEEP_ALIVE_INTERVAL = "ka_interval";

    static final String CONF_DEVICE_MQTT_TOPIC = "deviceMqttTopic";
    static final String CONF_DEVICE_MQTT_PUBLISH_TOPIC = "publishTopic";
    static final String CONF_DEVICE_MQTT_TOPIC_SUFFIX = "suffix";
    static final String CONF_DEVICE_MQTT_TOPIC_PREFIX = "prefix";

    /**
     * Registered once, when the class is loaded on a Vert.x context: device messages arrive here
     * from the protocol router as DeviceMessage bodies.
     */
    static {
        Vertx.currentContext().owner().eventBus().registerDefaultCodec(DeviceMessage.class, new DeviceMessageCodec());
    }

    /**
     * Each command has at most one handler. Registering again for the same command replaces the
     * earlier handler.
     */
    private final Map<String, Handler<DeviceMessage>> mapCommandHandler = new ConcurrentHashMap<>();

    private final IndexLogger logger;
    private final String subscriberAddress;

    /**
     * mqtt object
     */
    private final Mqtt mqtt;

    private String publishTopicSuffix = "";
    private String publishTopicPrefix = "";

    /**
     * This handler is registered at subscriberAddress and receives every DeviceMessage sent there.
     */
    private final Handler<Message<DeviceMessage>> subscriptionHandler = new Handler<Message<DeviceMessage>>() {
        @Override
        public void handle(Message<DeviceMessage> message) {
            // The reply goes out before any checks. The sender therefore always receives true,
            // even when the command is null or has no handler, so true means received, not
            // handled.
            message.reply(true);

            DeviceMessage devMsg = message.body();
            String deviceId = devMsg.getDeviceId();
            String txId = devMsg.getTxId();

            logger.debug(deviceId, "{} is called, txId:{}", subscriberAddress, txId);

            String command = devMsg.getCommand();
            if (command == null) {
                logger.error(deviceId, "{} is called, command is null, txId:{}", subscriberAddress, txId);
                return;
            }

            // The three logger commands are handled here and never reach mapCommandHandler, so a
            // handler registered for them with on() never runs.
            switch (command) {
                case "logger.console":
                case "logger.runtime":
                case "logger.service":
                    // handle a log message
                    handleLogMessage(deviceId, txId, command, devMsg.getData().toString());

                    break;
                default:
                    // handle an event
                    handleDeviceMessage(deviceId, txId, command, devMsg);
                    break;
            }
        }

        private void handleDeviceMessage(String deviceId, String txId, String command, DeviceMessage devMsg) {
            Handler<DeviceMessage> callback = mapCommandHandler.get(command);
            if(callback == null) {
                logger.error(deviceId, "cannot find event handler for command:{}, txId:{}", command, txId);
                return;
            }

            // Exceptions from a user handler are caught and logged so they do not escape the event
            // bus handler.
            try {
                callback.handle(devMsg);
            } catch(Exception e) {
                logger.error(deviceId, "command:{}, txId:{}, exception from event handler:{}",
                        command, txId, ClipExceptionUtil.getMessageAndStackTrace(e));
            }
        }

        private void handleLogMessage(String deviceId, String txId, String command, String logMessage) {
            logger.debug(deviceId, "handles command:{}, data:{}, txId:{}", command, logMessage, txId);

            // forward the device log
            logger.info(deviceId, "[Dev]{}", logMessage);
        }
    };

    public Device(Vertx vertx, ClipBus clipBus, FeatureRouter featureRouter, IndexLogger logger,
                  JsonObject sysConfig, String callbackAddressPrefix, Mqtt mqtt) {
        this.logger = logger;
        this.mqtt = mqtt;

        // sysConfig must contain deviceMqttTopic.publishTopic. If either object is missing,
        // construction fails with a NullPointerException.
        JsonObject publishTopicConfig = sysConfig.getJsonObject(CONF_DEVICE_MQTT_TOPIC)
                .getJsonObject(CONF_DEVICE_MQTT_PUBLISH_TOPIC);

        // For example, prefix "a/", deviceId "d1" and suffix "/b" produce the topic "a/d1/b".
        publishTopicPrefix = publishTopicConfig.getString(CONF_DEVICE_MQTT_TOPIC_PREFIX);
        publishTopicSuffix = publishTopicConfig.getString(CONF_DEVICE_MQTT_TOPIC_SUFFIX);

        // For example, the prefix "agent1" gives the address "agent1_mqtt".
        subscriberAddress = callbackAddressPrefix + "_" + "mqtt";

        clipBus.registerClipLocalEventBusHandler(subscriberAddress, subscriptionHandler);
    }

    /**
     * APM Event Handler
     *
     * @param command
     * @param handler
     */
    public final Handler<DeviceMessage> on(String command, Handler<DeviceMessage> handler) {
        // Returns the handler that was replaced, or null if none was registered.
        return mapCommandHandler.put(command, handler);
    }

    /**
     * Sends data to the device. This method is asynchronous, therefore no result is returned directly.
     *
     * @param deviceId
     * @param command
     * @param <T>
     */
    public final <T> void send(String deviceId, String command, T data) {
        // The publish result is discarded.
        send(deviceId, command, data, (result) -> { /* do nothing */ });
    }

    /**
     * Sends data to the device. This method is asynchronous, therefore no result is returned directly.
     * The result is delivered to Handler.
     *
     * @param deviceId
     * @param command
     * @param data
     * @param handler
     * @param <T>
     */
    public final <T> void send(String deviceId, String command, T data, Handler<AsyncResult<Void>> handler) {
        JsonObject body = DeviceMessage.makeJsonBody(deviceId, command, data);
        publish(deviceId, body, handler);
    }

    /**
     * Sends data to the device. This method is asynchronous, therefore no result is returned directly.
     *
     * @param deviceId
     * @param data
     */
    public final void publish(String deviceId, JsonObject data) {
        publish(deviceId, data, (result) -> { /* do nothing */ });
    }

    /**
     * Sends data to the device. This method is asynchronous, therefore no result is returned directly.
     * The result is delivered to Handler.
     * @param deviceId
     * @param data
     * @param handler
     */
    public final void publish(String deviceId, JsonObject data, Handler<AsyncResult<Void>> handler) {
        // Only null is rejected; an empty deviceId is published. The failure goes to the handler
        // and nothing is sent.
        if (Objects.isNull(deviceId)) {
            handler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                    DeviceErrorCode.ILLEGAL_ARGUMENT.getCode(), "invalid deviceId: " + deviceId)));

            return;
        }

        String publicationTopic = publishTopicPrefix + deviceId + publishTopicSuffix;
        byte[] payload = DeviceMessage.makeClipMessage(data);

        mqtt.publish(publicationTopic, payload, (asyncMqtt) -> {
            if (asyncMqtt.failed()) {
                // MQTT failure codes are translated into the matching DeviceErrorCode, and the
                // original message is kept. Any code other than ILLEGAL_ARGUMENT, such as an event
                // bus timeout, is reported as FAIL.
                int failCode = ((ReplyException)asyncMqtt.cause()).failureCode();
                String failMessage = ((ReplyException)asyncMqtt.cause()).getMessage();

                if (failCode == MqttErrorCode.ILLEGAL_ARGUMENT.getCode()) {
                    handler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                            DeviceErrorCode.ILLEGAL_ARGUMENT.getCode(), failMessage)));
                    return;
                } else {
                    handler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                            DeviceErrorCode.FAIL.getCode(), failMessage)));
                    return;
                }
            } else {
                handler.handle(Future.succeededFuture());
            }
        });
    }

    /**
     * Sends a reboot command to the device
     * @param deviceId
     */
    public void reboot(String deviceId) {
        // The reboot command is sent with a fixed placeholder payload.
        send(deviceId, EVENT_DEVICE_REBOOT, "dummy");
    }

    /**
     * Writes a key-value pair to the device
     * @param deviceId
     * @param key
     * @param value
     */
    public void writeData(String deviceId, String key, String value) {
        // A blank key throws immediately instead of going through a handler. The value is not
        // checked. The payload looks like "k:v".
        if (StringUtils.isNotBlank(key)) {
            send(deviceId, EVENT_DEVICE_WRITE_DATA, key + ":" + value);
        } else {
            throw new IllegalArgumentException("key must not be blank");
        }
    }

    /**
     * Requests a value of given key to the device
     * @param deviceId
     * @param key
     */
    public void requestData(String deviceId, String key) {
        // A blank key throws immediately; otherwise the key alone is the payload.
        if (StringUtils.isNotBlank(key)) {
            send(deviceId, EVENT_DEVICE_REQUEST_DATA, key);
        } else {
            throw new IllegalArgumentException("key must not be blank");
        }
    }

    public void reconnect(String deviceId, int keepAliveSecond, Handler<AsyncResult<Void>> handler) {
        // The payload has a space after the colon, for example "ka_interval: 30". The publish
        // result goes to the caller's handler.
        send(deviceId, EVENT_DEVICE_RECONNECT, KEY_KEEP_ALIVE_INTERVAL + ": " + keepAliveSecond, handler);
    }
}
