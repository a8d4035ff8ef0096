package com.lge.clip.mq.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Event bus codec that sends a PublishMessage as a 4-byte byte length followed by that many bytes
 * of JSON; local delivery passes the object through unchanged.
 */
public class PublishMessageCodec implements MessageCodec<PublishMessage, PublishMessage> {
	private final static String JSON_MQTT_TOPIC		 = "mqttTopic";
	private final static String JSON_MQTT_PAYLOAD	 = "mqttPayload";
	
	@Override
	public void encodeToWire(Buffer buffer, PublishMessage s) {
		JsonObject jsonToEncode = new JsonObject();
		jsonToEncode.put(JSON_MQTT_TOPIC, s.getTopic());
		jsonToEncode.put(JSON_MQTT_PAYLOAD, s.getPayload());
		
		// encode the json as a string
		String jsonToStr = jsonToEncode.encode();
	    // Length of JSON: is NOT characters count
	    int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

	    // Write data into given buffer
	    buffer.appendInt(length);
	    buffer.appendString(jsonToStr);		
	}

	@Override
	public PublishMessage decodeFromWire(int position, Buffer buffer) {

		int _pos = position;
	    
	    // Length of JSON
	    int length = buffer.getInt(_pos);
	    
	    // Get JSON string by it`s length
	    // Jump 4 because getInt() == 4 bytes
	    String jsonStr = buffer.getString(_pos+=4, _pos+=length);
	    JsonObject contentJson = new JsonObject(jsonStr);
		
	    // Get fields
	    String topic = contentJson.getString(JSON_MQTT_TOPIC);
	    // getBinary reads back the Base64 text that JsonObject.put stores for a byte array, so the
	    // payload returns as the same bytes.
	    byte[] payload = contentJson.getBinary(JSON_MQTT_PAYLOAD);
	    
	    // We can finally create custom message object
	    return new PublishMessage(topic, payload);
	}

	@Override
	public PublishMessage transform(PublishMessage s) {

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
