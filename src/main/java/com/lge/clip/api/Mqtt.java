package com.lge.clip.api;

import com.lge.clip.mq.MqttErrorCode;
import com.lge.clip.mq.message.PublishMessage;
import com.lge.clip.mq.message.SubscribeMessage;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Every Mqtt instance shares the static counter and subscriber map. Both are guarded by the
 * Mqtt.class lock.
 */
public class Mqtt {

    /** Prefix of event bus address of Subscribed message from remote broker */
    private static final String EVENTBUS_PREFIX_SUBSCRIBED_MESSAGE = "eventbusMqttApiMessage";

    private ClipBus clipBus;
    private FeatureRouter featureRouter;

    /** To provide unique address for each subscribe API */
    private static int sPostFix = 0;
    /** For mapping subscribed topic with its handlers and their subscribe addresses,
     * so that a subscription can be found again on unsubscribe */
    private static Map<String, Map<
            io.vertx.core.Handler<AsyncResult<byte[]>>, String>> sSubscriberMap = new HashMap<>();

    public Mqtt(ClipBus clipBus, FeatureRouter featureRouter) {
        this.clipBus = clipBus;
        this.featureRouter = featureRouter;
    }

    /**
     * Subscribe mqtt usually has to do subscribe, callback and unsubscribe.
     * We recommend to use Device class instead of it to hide the complexity
     * from developers.
     *
     * @param topic the MQTT topic
     * @param messageHandler the handler will be called when message delivered from mqtt broker
     *
     */
    public void subscribe(String topic,
            io.vertx.core.Handler<AsyncResult<byte[]>> messageHandler) {
        subscribe(topic, messageHandler, (ret) -> {});
    }

    /**
     * Subscribe mqtt usually has to do subscribe, callback and unsubscribe.
     * We recommend to use Device class instead of it to hide the complexity
     * from developers.
     *
     * @param topic the MQTT topic
     * @param messageHandler the handler will be called when message delivered from mqtt broker
     * @param completionHandler the handler will be called when subscription completed.
     *        it is useful to know callback is ready or not.
     *
     */
    public void subscribe(String topic,
            io.vertx.core.Handler<AsyncResult<byte[]>> messageHandler,
            io.vertx.core.Handler<AsyncResult<Void>> completionHandler) {

        // register a local handler that receives the subscribed MQTT messages
        int curPostFix;
        // Taking the number under the lock gives concurrent subscribes distinct addresses. For
        // example, topic "a/b" with number 3 gives "eventbusMqttApiMessagea/b_3"; the separator
        // keeps topic "a/b1" with number 2 apart from topic "a/b" with number 12.
        synchronized (Mqtt.class) {
            curPostFix = sPostFix++;
        }
        String subscribeAddress =
                EVENTBUS_PREFIX_SUBSCRIBED_MESSAGE + topic + "_" + curPostFix;

        // The local handler is registered before the subscribe is routed, so a message arriving
        // right after subscription has a receiver. The sender is acknowledged before
        // messageHandler runs.
        clipBus.registerClipLocalEventBusHandler(subscribeAddress, (ret) -> {
            Message<byte[]> data = (Message)ret;
            data.reply(null);
            messageHandler.handle(Future.succeededFuture(data.body()));
        });

        SubscribeMessage subscribeInfo =
                new SubscribeMessage(topic, subscribeAddress);
        featureRouter.route(clipBus
                .getLocalEventBusAddress("eventbusSubscribe"),
                subscribeInfo,
                (ret) -> {
                    AsyncResult<?> result = ret;

                    if (result.succeeded()) {
                        // save subscribe information to local map
                        Map<io.vertx.core.Handler<AsyncResult<byte[]>>, String>
                                handlerMap = null;

                        // The mapping is recorded only after the router reports success; on
                        // failure nothing is added to the map.
                        synchronized (Mqtt.class) {
                            handlerMap = sSubscriberMap.get(topic);
                            if (Objects.isNull(handlerMap)) {
                                handlerMap = new HashMap<>();
                                sSubscriberMap.put(topic, handlerMap);
                            }
                            // Subscribing the same handler to the same topic twice replaces the
                            // stored address, so only the latest one can be unsubscribed.
                            handlerMap.put(messageHandler, subscribeAddress);
                        }

                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(
                                Future.failedFuture(result.cause()));
                    }
                });
    }


    /**
     * Unsubscribe a subcription
     *
     * @param topic
     * @param messageHandler
     *
     */
    public void unsubscribe(String topic,
            io.vertx.core.Handler<AsyncResult<byte[]>> messageHandler) {
        unsubscribe(topic, messageHandler, (ret) -> {});
    }

    /**
     * Unsubscribe a subscription
     *
     * @param topic
     * @param messageHandler
     * @param completionHandler the event handler will be called when unsubscribe is
     *        success or fail.
     *
     */
    public void unsubscribe(String topic,
            io.vertx.core.Handler<AsyncResult<byte[]>> messageHandler,
            io.vertx.core.Handler<AsyncResult<Void>> completionHandler) {
        // get the handler map of the given `topic`
        Map<io.vertx.core.Handler<AsyncResult<byte[]>>, String> handlerMap;
        String subscribeAddress;

        // On the two failure paths below, completionHandler runs while the Mqtt.class lock is
        // held.
        synchronized (Mqtt.class) {
            handlerMap = sSubscriberMap.get(topic);
            if (Objects.isNull(handlerMap)) {
                completionHandler.handle(Future.failedFuture(
                        new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                                MqttErrorCode.NOT_SUBSCRIBED.getCode(),
                                "no handler for requested topic")));
                return;
            }

            subscribeAddress = handlerMap.get(messageHandler);
            // isEmpty also treats a null result, meaning the handler isn't subscribed to this
            // topic, as not subscribed.
            if (StringUtils.isEmpty(subscribeAddress)) {
                completionHandler.handle(Future.failedFuture(
                        new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                                MqttErrorCode.NOT_SUBSCRIBED.getCode(),
                                "no handler for requested topic")));
                return;
            }
        }

        // Routing happens outside the lock.
        SubscribeMessage subscribeInfo = new SubscribeMessage(topic,
                subscribeAddress);
        // unsubscribe! using feature router unsubscribe is proceed
        featureRouter.route(clipBus
                .getLocalEventBusAddress("eventbusUnsubscribe"),
                subscribeInfo,
                ret -> {
                    AsyncResult<?> result = ret;
                    if (result.succeeded()) {
                        // remove the entry whose key is the event handler and value is the subscribe address
                        synchronized (Mqtt.class) {
                            // The entry is removed only after the router confirms. The topic is
                            // dropped once its last handler is gone.
                            handlerMap.remove(messageHandler);

                            // remove topic
                            if (handlerMap.isEmpty()) {
                                sSubscriberMap.remove(topic);
                            }
                        }
                        completionHandler.handle(Future.succeededFuture());
                    } else {
                        completionHandler.handle(Future.failedFuture(result.cause()));
                    }
                });
    }

    /**
     * Publishes a message to the given MQTT topic.
     *
     * @param topic
     * @param message
     */
    public void publish(String topic, byte[] message) {
        publish(topic, message, (ret) -> {});
    }

    /**
     * Publishes a message to the given MQTT topic; the result is passed to resultHandler.
     *
     * @param topic
     * @param message
     * @param resultHandler
     */
    public void publish(String topic, byte[] message,
            io.vertx.core.Handler<AsyncResult<Void>> resultHandler) {
        // A null or empty topic fails with ILLEGAL_ARGUMENT without contacting the router.
        if (StringUtils.isEmpty(topic)) {
            resultHandler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                    MqttErrorCode.ILLEGAL_ARGUMENT.getCode(), "topic is empty")));
            return;
        }

        PublishMessage msg = new PublishMessage(topic, message);
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusPublish"), msg,
                handler -> {
                    // The router's result is passed on unchanged.
                    AsyncResult reply = (AsyncResult) handler;
                    resultHandler.handle(reply);
                });
    }

}
