/*
 * Declares the asynchronous MQTT operations a client implements: connecting a publisher and a
 * subscriber with JSON options, then publishing, subscribing and unsubscribing, each reporting
 * through a Void completion handler.
 */
package com.lge.clip.mq;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

public interface IMqtt {
	void publish(String topic, byte[] payload, Handler<AsyncResult<Void>> completionHandler);
	void subscribe(String topic, String callbackAddress, Handler<AsyncResult<Void>> completionHandler);
	void unsubscribe(String topic, String callbackAddress, Handler<AsyncResult<Void>> completionHandler);

	void connectPublisher(JsonObject connectionOptions, Handler<AsyncResult<Void>> completionHandler);
	void connectSubscriber(JsonObject connectionOptions, Handler<AsyncResult<Void>> completionHandler);
}
