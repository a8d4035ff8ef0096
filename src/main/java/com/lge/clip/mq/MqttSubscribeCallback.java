/*
 * Paho callback for the subscribing connection that fans each arriving message out to event bus
 * addresses. messageArrived looks up the topic in a topic-to-addresses map supplied by the creator
 * of this callback, then routes the raw payload to each address through FeatureRouter. A lost
 * connection is logged and passed to the owner's handler.
 */
package com.lge.clip.mq;

import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.router.FeatureRouter;
import com.lge.clip.util.SynchronizedMultiValueMap;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.logging.Logger;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttSubscribeCallback implements MqttCallback {
	private Logger logger;
	private FeatureRouter featureRouter;
	/**
	 * The map is held by reference, so changes made to it through the shared reference show up on
	 * the next arriving message.
	 */
	SynchronizedMultiValueMap<String, String> mapTopicCallback ;
	private Handler<Throwable> connectionLostHandler;

	public MqttSubscribeCallback(Logger logger, FeatureRouter featureRouter, SynchronizedMultiValueMap<String, String> mapTopicCallback, Handler<Throwable> connectionLostHandler) {
		this.logger = logger;
		this.featureRouter = featureRouter;
		this.mapTopicCallback = mapTopicCallback;
		this.connectionLostHandler = connectionLostHandler;
	}

	@Override
	public void connectionLost(Throwable cause) {
		logger.error(MqttSubscribeCallback.class.getName() + " connection lost, error message:" + ClipExceptionUtil.getMessageAndStackTrace(cause));
		connectionLostHandler.handle(cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("messageArrived is invoked, topic:" + topic + ", qos:" + message.getQos() + ", isRetained:"
					+ message.isRetained());
			logger.debug("message :" + new String(message.getPayload(), Charset.forName(PahoMqttClientVerticle.sDeviceEncoding)));
		}

		/**
		 * need to send message to eventbus destination
		 */

		Collection<String> addressCallbacks = mapTopicCallback.getCollection(topic);

		// A topic with no entry is logged and its message dropped, while an empty collection sends
		// nothing and logs nothing.
		if (addressCallbacks == null) {
			logger.error("Eventbus callback is null, topic:" + topic + " was not subscribed");
		} else {
			addressCallbacks.forEach(callback -> {
				// Every address gets the same payload bytes; only an ack whose result is Boolean
				// false is logged, and a null result is passed over.
				featureRouter.route(callback, message.getPayload(), ack ->{
					if(Objects.nonNull(ack.result()) && !(boolean)ack.result()) {
						logger.error("Eventbus callback:" + callback + " handler handled its job unsuccessfully");
					}
				});
				
				if (logger.isDebugEnabled()) {
					logger.debug("message is sent to address:" + callback + ", topic:" + topic);
				}
			});
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		if (logger.isDebugEnabled()) {
			logger.debug("deliveryComplete is invoked, token:" + token);
		}
	}
}
