package com.lge.clip.router;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Event bus codec for Feature. On the wire it is a 4-byte length followed by a JSON object that
 * holds only the "feature" field.
 */
public class FeatureMessageCodec implements MessageCodec<Feature, Feature>
{
	@Override
	public void encodeToWire(Buffer buffer, Feature s)
	{
		JsonObject jsonToEncode = new JsonObject();
		jsonToEncode.put("feature", s.getFeature());
		
		// Encode object to string
		String jsonToStr = jsonToEncode.encode();
		
		// Length of JSON: is NOT characters count
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;
		
		// Write data into given buffer
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
	}
	
	/**
	 * Reads the layout written by encodeToWire. The int at position is the byte length of the JSON
	 * after it, so position 10 with length 20 reads bytes 14 up to 34.
	 */
	@Override
	public Feature decodeFromWire(int position, Buffer buffer)
	{
		// My custom message starting from this *position* of buffer
		int length = buffer.getInt(position);
		
		// Get JSON string by it`s length
		// Jump 4 because getInt() == 4 bytes
		String jsonStr = buffer.getString(position+=4, position+=length);
		JsonObject contentJson = new JsonObject(jsonStr);
		
		// Get fields
		String feature = contentJson.getString("feature");
		
		return new Feature(feature);
	}
	
	/**
	 * Local delivery hands over the same instance, so the sender and the receiver share one
	 * Feature.
	 */
	@Override
	public Feature transform(Feature s)
	{
		// If a message is sent *locally* across the event bus.
		// This example sends message just as is
		return s;
	}

	// Each codec must have a uniques name.
	// This is used to identify a codec when sending a message and for unregistering codecs.
	@Override
	public String name() {		
		// The simple class name identifies the codec on the event bus, so no other registered
		// codec may have the same simple name.
		return this.getClass().getSimpleName();
	}

	// Used to register system codecs.
    // Always return -1.	
	@Override
	public byte systemCodecID() {
		return -1;
	}

}
