/*
 * Paho callback for a publishing connection: a lost connection is logged and passed to the handler
 * given by the owner, while arrivals and delivery completions are only logged at debug level.
 */
package com.lge.clip.mq;

import com.lge.clip.ClipExceptionUtil;

import io.vertx.core.Handler;
import io.vertx.core.logging.Logger;

import java.nio.charset.Charset;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttPublishCallback implements MqttCallback {
	private Logger logger;
	private Handler<Throwable> connectionLostHandler;

	public MqttPublishCallback(Logger logger, Handler<Throwable> connectionLostHandler) {
		this.logger = logger;
		this.connectionLostHandler = connectionLostHandler;
	}

	@Override
	public void connectionLost(Throwable cause) {
		// The cause is logged with its stack trace before it is handed on, and the handler is the
		// only way the owner hears of the loss.
		logger.error(MqttPublishCallback.class.getName() + " connection lost, error message:" + ClipExceptionUtil.getMessageAndStackTrace(cause));
		connectionLostHandler.handle(cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The payload is decoded with PahoMqttClientVerticle.sDeviceEncoding only when debug
		// logging is on, so no string is built otherwise.
		if (logger.isDebugEnabled()) {
			logger.debug("messageArrived is invoked, topic:" + topic + ", qos:" + message.getQos() + ", isRetained:"
					+ message.isRetained() + "message :\n" + new String(message.getPayload(),
					Charset.forName(PahoMqttClientVerticle.sDeviceEncoding)));
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		if (logger.isDebugEnabled()) {
			logger.debug("deliveryComplete is invoked, token:" + token);
		}
	}
}
