/*
 * Connects a Vert.x verticle to an MQTT broker through the Paho async client: each instance owns a
 * publisher, while the subscriber sits in a static field, so the last instance to connect one
 * serves every instance in the class. init reads the broker URI, device encoding, QoS, SSL and
 * inflight settings; connectPublisher and connectSubscriber then build connect options (auth,
 * optional TLS from a keystore file, last will) and a client, and block until it connects. On
 * connection loss the callbacks start a periodic timer that retries until one connect succeeds;
 * the subscriber then re-subscribes every topic held in the shared topic-to-address map. subscribe
 * and unsubscribe keep that map in step with broker subscriptions, so a topic is subscribed once
 * however many addresses listen on it.
 */
package com.lge.clip.mq;

import com.lge.clip.ClipConfig;
import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.util.SynchronizedMultiValueMap;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class PahoMqttClientVerticle extends AbstractMqttClientVerticle {
	/**
	 * Reassigned by every createSubscriber call, so subscribe, unsubscribe and stop in any
	 * instance act on the client created last.
	 */
	private static IMqttAsyncClient sMqttSubscriber;
	/**
	 * Maps each topic to the callback addresses registered for it; its keys are exactly the topics
	 * the broker should have subscribed, which is what the reconnect path replays.
	 */
	private static SynchronizedMultiValueMap<String, String> sMapTopicCallback = new SynchronizedMultiValueMap<>();
	/**
	 * Held while subscribe and unsubscribe check the map and change it, so two callers cannot both
	 * decide they are the first or the last address for a topic.
	 */
	private static Object sLockMapTopicCallback = new Object();

	private IMqttAsyncClient mqttPublisher;
	
	private String brokerUri = null;
	private int qos = 0;
	private boolean useSSL = false;
	private boolean isRetainedByBroker = false;
	private int maxInflight = 0;
	
	/**
	 * Set by every init and read in publish only to turn payload bytes into text for debug
	 * logging.
	 */
	static String sDeviceEncoding;
	
	@Override
	public void init(Vertx vertx, Context context) {
		super.init(vertx, context);
		
		// sendExitRequest does not return from init, so the remaining settings are still read even
		// when a value is blank.
		JsonObject config = context.config();
		this.brokerUri = config.getString("brokerUri");
		if(StringUtils.isBlank(brokerUri)) {
			sendExitRequest("brokerUri is empty");
		}
		
		sDeviceEncoding = (String) ClipConfig.getInstance().get("deviceEncoding");
		if(StringUtils.isBlank(sDeviceEncoding)) {
			sendExitRequest("Device Encoding is empty");
		}

		// qos, retain, maxInflight and the connect settings come from mqttConnectionOptions, while
		// brokerUri, useSSL, auth and sslProperties come from the verticle config.
		this.qos = mqttConnectionOptions.getInteger("qos", 0);
		this.useSSL = config.getBoolean("useSSL", false);
		this.brokerUri = (useSSL ? "ssl://" : "tcp://") + brokerUri;
		this.isRetainedByBroker = mqttConnectionOptions.getBoolean("retainedByBroker", false);
		this.maxInflight = mqttConnectionOptions.getInteger("maxInflight", 10);
	}
	
	@Override
	public void start() {
		super.start();
	}

	@Override
	public void connectPublisher(JsonObject mqttOptions, Handler<AsyncResult<Void>> completionHandler) {
		// mqttOptions is not used; the handler is called once, after the blocking connect, with
		// success or the MqttException.
		try {
			createPublisher();
			completionHandler.handle(Future.succeededFuture());
		} catch (MqttException e) {
			completionHandler.handle(Future.failedFuture(e));
		}
	}

	@Override
	public void connectSubscriber(JsonObject mqttOptions, Handler<AsyncResult<Void>> completionHandler) {
		try {
			createSubscriber();
			completionHandler.handle(Future.succeededFuture());
		} catch (MqttException e) {
			completionHandler.handle(Future.failedFuture(e));
		}
	}
	
	private void createPublisher() throws MqttException {
		// The same ID feeds both the client ID and the last-will topic, so publisher and
		// subscriber of one instance get distinct values.
		final String instancePubId = "Pub_" + instanceId;
		final MqttConnectOptions pubOptions = configureOptions(instancePubId);
		
		try {
			mqttPublisher = createMqttAsyncClient(instancePubId);
			IMqttToken pubToken = mqttPublisher.connect(pubOptions);
			// Blocks the calling thread until the broker answers; a refused or timed-out connect
			// throws here and reaches the catch below.
			pubToken.waitForCompletion();
			
			// The lambda starts a retry timer that fires every reconnectionSeconds (e.g. 5 -> 5000
			// ms) and cancels itself once a connect succeeds. The timer runs on an event loop, so
			// it does not wait for the connect; the listener gets its outcome.
			mqttPublisher.setCallback(new MqttPublishCallback(logger, (cause) -> {
				vertx.setPeriodic(mqttConnectionOptions.getInteger("reconnectionSeconds") * 1000, timerId -> {
					logger.info("MQTT client tries to reconnect, client ID: " + mqttPublisher.getClientId());
					try {
						// The listener form returns at once; a thrown MqttException is only logged
						// and the timer keeps running, so the next tick tries again.
						mqttPublisher.connect(pubOptions, null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken token) {
								logger.info("MQTT client is reconnected, client ID:" + mqttPublisher.getClientId());
								// Cancelling from inside the success listener stops further
								// attempts; until then each tick starts another connect.
								vertx.cancelTimer(timerId);
							}

							@Override
							public void onFailure(IMqttToken token, Throwable e) {
								logger.error(mqttPublisher.getClientId() + " cannot reconnect! error message: " + e.getMessage());
							}
						});
					} catch (MqttException e) {
						logger.error(mqttPublisher.getClientId() + " cannot reconnect! error message: " + e.getMessage());
					}					
				});
			}));
			logger.info("MQTT client is connected, client ID:" + mqttPublisher.getClientId());
		} catch (MqttException e) {
			logger.error("cannot create MQTT Client, message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
			logger.error("cannot start " + config.getString("verticlePath") + " verticle");
			throw e;
		}
	}

	private void createSubscriber() throws MqttException {
		final String instanceSubId = "Sub_" + instanceId;
		final MqttConnectOptions subOptions = configureOptions(instanceSubId);
		
		try {
			// Replaces any subscriber created by an earlier instance without closing it.
			sMqttSubscriber = createMqttAsyncClient(instanceSubId);
			IMqttToken subToken = sMqttSubscriber.connect(subOptions);
			subToken.waitForCompletion();
			
			// The callback is handed the router and the same shared map that subscribe and
			// unsubscribe edit, plus the lambda that starts the retry timer.
			sMqttSubscriber.setCallback(new MqttSubscribeCallback(logger, featureRouter, sMapTopicCallback, (cause) -> {
				// As for the publisher, the timer does not wait for the connect.
				vertx.setPeriodic(mqttConnectionOptions.getInteger("reconnectionSeconds") * 1000, timerId -> {						
					logger.info("MQTT client tries to reconnect, client ID: " + sMqttSubscriber.getClientId());
					try {
						sMqttSubscriber.connect(subOptions, null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken token) {
								logger.info("MQTT client is reconnected, client ID:" + sMqttSubscriber.getClientId());
								vertx.cancelTimer(timerId);						
								
								// re-subscribe topic-callback
								sMapTopicCallback.keySet().forEach((topic) -> {
									try {
										sMqttSubscriber.subscribe(topic, qos);
									} catch (MqttException e) {
										logger.error("cannot subscribe to " + topic + ", error message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
									}							
								});	
							}

							@Override
							public void onFailure(IMqttToken token, Throwable e) {
								logger.error(sMqttSubscriber.getClientId() + " cannot reconnect! error message: " + e.getMessage());
							}
						});
					} catch (MqttException e) {
						logger.error(sMqttSubscriber.getClientId() + " cannot reconnect! error message: " + e.getMessage());
					}					
				});
			}));
			logger.info("MQTT client is connected, client ID:" + sMqttSubscriber.getClientId());
		} catch (MqttException e) {
			logger.error("cannot create MQTT Client, message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
			logger.error("cannot start " + config.getString("verticlePath") + " verticle");
			throw e;
		}
	}
	
	private IMqttAsyncClient createMqttAsyncClient(String instanceId) throws MqttException {
		// clientIdPrefix must be present in config; only an empty string skips it. Example: uuid
		// "abc", ID "Pub_1", prefix "dev" gives "dev_abc_Pub_1".
		String clientId = getCommonConfig().getString("uuid") + "_" + instanceId;
		if (!config.getString("clientIdPrefix").isEmpty()) {
			clientId = config.getString("clientIdPrefix") + "_" + clientId;
		}
		
		MqttDefaultFilePersistence persistence = null;
		// Only a persistent session stores in-flight messages on disk, in a folder per client ID
		// so the publisher and subscriber never share one.
		if (!mqttConnectionOptions.getBoolean("cleanSession")) {
			persistence = new MqttDefaultFilePersistence(
					mqttConnectionOptions.getString("persistentDataStorePath") + "/" + clientId);
		}

		return new MqttAsyncClient(brokerUri, clientId, persistence);
	}
	
	/**
	 * Built anew for each client and reused by that client's reconnect timer, so later config
	 * changes do not reach reconnects.
	 */
	private MqttConnectOptions configureOptions(String instanceId) throws MqttException {
		MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
		mqttConnectOptions.setCleanSession(mqttConnectionOptions.getBoolean("cleanSession"));
		mqttConnectOptions.setConnectionTimeout(mqttConnectionOptions.getInteger("connectionTimeoutSeconds"));
		mqttConnectOptions.setKeepAliveInterval(mqttConnectionOptions.getInteger("keepAliveIntervalSeconds"));
		mqttConnectOptions.setMaxInflight(maxInflight);
		
		// The auth object and both of its strings must be present; an empty string leaves that
		// credential unset.
		if (!config.getJsonObject("auth").getString("username").isEmpty()) {
			mqttConnectOptions.setUserName(config.getJsonObject("auth").getString("username"));
		}
		if (!config.getJsonObject("auth").getString("password").isEmpty()) {
			mqttConnectOptions.setPassword(config.getJsonObject("auth").getString("password").toCharArray());
		}

		if (useSSL) {
			JsonObject sslProps = config.getJsonObject("sslProperties");
			KeyStore keyStore = null;
			// The file is loaded as a keystore of the default type. It supplies the key managers and
			// the trust managers, so a broker certificate signed by its CA is accepted.
			try (InputStream keyStoreFile = new FileInputStream(sslProps.getString("caCertificateResourcePath"))) {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// The one trustStorePassword opens the store and, below, also unlocks its private
				// keys.
				keyStore.load(keyStoreFile, sslProps.getString("trustStorePassword").toCharArray());

				SSLSocketFactory sslSocketFactory = null;

				SSLContext context = SSLContext.getInstance(sslProps.getString("protocol"));
				KeyManagerFactory managerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				managerFactory.init(keyStore, sslProps.getString("trustStorePassword").toCharArray());
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustFactory.init(keyStore);
				context.init(managerFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
				sslSocketFactory = context.getSocketFactory();

				mqttConnectOptions.setSocketFactory(sslSocketFactory);
			} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
				logger.error("cannot load keystore, message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
				// Each failure is logged and rethrown as MqttException, which createPublisher or
				// createSubscriber log and pass on to the connect handler as a failed result.
				throw new MqttException(e.getCause());
			} catch (UnrecoverableKeyException e) {
				logger.error("cannot cannot init KeyManagerFactory, message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
				throw new MqttException(e.getCause());
			} catch (KeyManagementException e) {
				logger.error("cannot cannot init SSLContext, message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
				throw new MqttException(e.getCause());
			}
		}

		// Example: topic setting "lwt", uuid "abc", ID "Sub_1" gives will topic "lwt/abc/Sub_1";
		// the message bytes use the platform default charset, and the will shares the publish qos
		// and retain flag.
		mqttConnectOptions.setWill(mqttConnectionOptions.getString("lastWillAndTestamentTopic") + "/"
				+ getCommonConfig().getString("uuid") + "/" + instanceId,
				mqttConnectionOptions.getString("lastWillAndTestamentMessage").getBytes(), qos, isRetainedByBroker);

		return mqttConnectOptions;
	}

	@Override
	public void publish(String topic, byte[] payload, Handler<AsyncResult<Void>> completionHandler) {
		try {
			// The completionHandler also goes in as the token's user context; the caller hears the
			// outcome only through the listener or the catch, never from the return.
			mqttPublisher.publish(topic, payload, qos, isRetainedByBroker, completionHandler, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					if(logger.isDebugEnabled()) {
						logger.debug("published on " + Arrays.toString(token.getTopics()) + ", message id:" + token.getMessageId());
						// Decoding runs only when debug is on, so a payload that is not valid in
						// the device encoding affects the log text alone.
						logger.debug("message :" + new String(payload, Charset.forName(sDeviceEncoding)));
					}
					
					completionHandler.handle(Future.succeededFuture());
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					String errorMessage = "cannot publish on " + Arrays.toString(token.getTopics()) + ", message id:" + token.getMessageId();
					errorMessage += "error message:" + e.getLocalizedMessage();
					logger.error(errorMessage);

					completionHandler.handle(Future.failedFuture(e));
				}
			});
		} catch (MqttException e) {
			String errorMessage = "cannot publish on " + topic + ", error message:" + ClipExceptionUtil.getMessageAndStackTrace(e);
			logger.error(errorMessage);
			completionHandler.handle(Future.failedFuture(e));
		}
	}

	@Override
	public void subscribe(String topic, String addressCallback, Handler<AsyncResult<Void>> completionHandler) {
		boolean needSubscribe = false;
		synchronized (sLockMapTopicCallback) {
			// The first address for a topic triggers a broker subscribe; later ones are only
			// recorded. Example: A takes "t" and the broker is asked, then B takes "t" and
			// succeeds at once.
			needSubscribe = !sMapTopicCallback.containsKey(topic);
			sMapTopicCallback.put(topic, addressCallback);
			
			if(!needSubscribe) {
				completionHandler.handle(Future.succeededFuture());
				logger.info("subscribe to topic:" + topic + ", address:" + addressCallback);
				return; 
			}
		}
		
		try {
			// Runs outside the lock, so the map already lists the topic while the broker request
			// is pending.
			sMqttSubscriber.subscribe(topic, qos, completionHandler, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					logger.info("Subscriber subscribes to " + Arrays.toString(token.getTopics()) + ", message id:" + token.getMessageId());
					completionHandler.handle(Future.succeededFuture());
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					// Removes the entry added above so the map does not list a topic the broker
					// never accepted.
					sMapTopicCallback.removeMappingIfContains(topic, addressCallback);
					
					String errorMessage = "Subscriber cannot subscribe to " + Arrays.toString(token.getTopics()) + ", message id:" + token.getMessageId();
					errorMessage += "error message:" + e.getLocalizedMessage();
					logger.error(errorMessage);
					
					completionHandler.handle(Future.failedFuture(e));
				}
			});
		} catch (MqttException e) {
			String errorMessage = "cannot subscribe to " + topic + ", error message:" + ClipExceptionUtil.getMessageAndStackTrace(e);
			logger.error(errorMessage);
			completionHandler.handle(Future.failedFuture(e));
		}
	}

	@Override
	public void unsubscribe(String topic, String addressCallback, Handler<AsyncResult<Void>> completionHandler) {
		synchronized (sLockMapTopicCallback) {
			// A pair that was never registered fails at once; if other addresses still use the
			// topic the call succeeds without the broker. Only removing the last address sends an
			// unsubscribe.
			if (!sMapTopicCallback.removeMappingIfContains(topic, addressCallback)) {
				String errorMessage = "cannot unsubscribe to topic:" + topic + ", address:" + addressCallback + ", they are not registered";
				logger.warn(errorMessage);
				completionHandler.handle(Future.failedFuture(new IllegalStateException(errorMessage)));
				return;
			} else if (sMapTopicCallback.containsKey(topic)) {
				if(logger.isDebugEnabled()) {
					logger.debug("unsubscribe to topic:" + topic + ", address:" + addressCallback);
				}
				completionHandler.handle(Future.succeededFuture());
				return;
			}
		}

		try {
			sMqttSubscriber.unsubscribe(topic, completionHandler, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					logger.info("Subscriber unsubscribes to topic:" + Arrays.toString(token.getTopics())
							+ ", message id:" + token.getMessageId());
					completionHandler.handle(Future.succeededFuture());
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					// Puts the pair back so the map still matches the broker subscription that
					// remains in place.
					sMapTopicCallback.putIfNotContains(topic, addressCallback);

					String errorMessage = "Subscriber cannot unsubscribe to " + Arrays.toString(token.getTopics())
							+ ", message id:" + token.getMessageId();
					errorMessage += "error message:" + e.getLocalizedMessage();
					logger.error(errorMessage);

					completionHandler.handle(Future.failedFuture(e));
				}
			});
		} catch (MqttException e) {
			String errorMessage = "cannot unsubscribe to " + topic + ", error message:" + ClipExceptionUtil.getMessageAndStackTrace(e);
			logger.error(errorMessage);
			
			completionHandler.handle(Future.failedFuture(e));
		}
	}

	@Override
	public void stop() {
		// Disconnects only a connected client but closes it either way; a failure is logged and
		// stop goes on.
		if (mqttPublisher != null) {
			try {
				if (mqttPublisher.isConnected()) {
					mqttPublisher.disconnect();
				}
				mqttPublisher.close();
			} catch (MqttException e) {
				logger.error("cannot close MQTT client, client ID:" + mqttPublisher.getClientId() + ", error message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
			}
			logger.info("MQTT client is closed, client ID:" + mqttPublisher.getClientId());
		}
		
		// The subscriber is static, so stopping any one instance closes the client the other
		// instances still use.
		if (sMqttSubscriber != null) {
			try {
				if (sMqttSubscriber.isConnected()) {
					sMqttSubscriber.disconnect();
				}
				sMqttSubscriber.close();
			} catch (MqttException e) {
				logger.error("cannot close MQTT client, client ID:" + sMqttSubscriber.getClientId() + ", error message:" + ClipExceptionUtil.getMessageAndStackTrace(e));
			}
			logger.info("MQTT client is closed, client ID:" + sMqttSubscriber.getClientId());
		}

		// super class is called at the end
		super.stop();
	}

}
