package com.lge.clip.mq.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Same wire layout as PublishMessageCodec: a 4-byte byte length, then JSON holding the topic and
 * the subscriber address.
 */
public class SubscribeMessageCodec implements MessageCodec<SubscribeMessage, SubscribeMessage> {
	private final static String JSON_MQTT_TOPIC		 = "mqttTopic";
	private final static String JSON_EVENTBUS_CALLBACK	 = "subscriberAddress";	
	
	@Override
	public void encodeToWire(Buffer buffer, SubscribeMessage s) {
		JsonObject jsonToEncode = new JsonObject();
		jsonToEncode.put(JSON_MQTT_TOPIC, s.getTopic());
		jsonToEncode.put(JSON_EVENTBUS_CALLBACK, s.getSubscriberAddress());
		
		// encode the json as a string
		String jsonToStr = jsonToEncode.encode();
	    // Length of JSON: is NOT characters count
	    int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

	    // Write data into given buffer
	    buffer.appendInt(length);
	    buffer.appendString(jsonToStr);		
	}

	@Override
	public SubscribeMessage decodeFromWire(int position, Buffer buffer) {

		int _pos = position;
	    
	    // Length of JSON
	    int length = buffer.getInt(_pos);
	    
	    // Get JSON string by it`s length
	    // Jump 4 because getInt() == 4 bytes
	    String jsonStr = buffer.getString(_pos+=4, _pos+=length);
	    JsonObject contentJson = new JsonObject(jsonStr);
		
	    // Get fields
	    String topic = contentJson.getString(JSON_MQTT_TOPIC);
	    // Despite its name, this holds the subscriber address, read from the key that encodeToWire
	    // writes it under.
	    String payload = contentJson.getString(JSON_EVENTBUS_CALLBACK);
	    
	    // We can finally create custom message object
	    return new SubscribeMessage(topic, payload);
	}

	@Override
	public SubscribeMessage transform(SubscribeMessage s) {

		// Local sends hand the sender's instance to the receiver, so both share it.
		return s;
	}

	@Override
	public String name() {
		return this.getClass().getSimpleName();
	}

	@Override
	public byte systemCodecID() {

		// -1 marks this as a user codec rather than a built-in one.
		return -1;
	}

}
