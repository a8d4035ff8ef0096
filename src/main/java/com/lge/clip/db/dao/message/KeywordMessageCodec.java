/*
 * Serializes a KeywordMessage for the Vert.x event bus as one block: a 4-byte length, then the
 * UTF-8 JSON text holding collectionName, findFilter and txId. Decoding turns that block back into
 * a new KeywordMessage. UpdateMessageCodec writes its own block first and then calls this codec at
 * the offset right after it, so both depend on this exact layout.
 */
package com.lge.clip.db.dao.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Eventbus message codec for {@link KeywordMessage}.
 */

public class KeywordMessageCodec implements MessageCodec<KeywordMessage, KeywordMessage>
{

	private static final String JSON_COLLECTION_NAME = "collectionName";
	private static final String JSON_FIND_FILTER = "findFilter";
	private static final String JSON_TRANSACTION_ID = "txId";
	
	/*
	 * @see io.vertx.core.eventbus.MessageCodec#encodeToWire(io.vertx.core.buffer.Buffer, java.lang.Object)
	 */
	@Override
	public void encodeToWire(final Buffer buffer, final KeywordMessage message)
	{
		JsonObject jsonToEncode = new JsonObject();

		jsonToEncode.put(JSON_COLLECTION_NAME, message.getCollectionName());
		jsonToEncode.put(JSON_FIND_FILTER, message.getFindFilter());
		jsonToEncode.put(JSON_TRANSACTION_ID, message.getTxId());

		// Encode json object to string, and put into buffer with length
		String jsonToStr = jsonToEncode.encode();
		// The prefix is the UTF-8 byte count, not the character count, because decoding slices
		// bytes; e.g. a 40-byte JSON text makes the whole block 44 bytes.
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
	}

	/*
	 * @see io.vertx.core.eventbus.MessageCodec#decodeFromWire(int, io.vertx.core.buffer.Buffer)
	 */
	@Override
	public KeywordMessage decodeFromWire(final int position, final Buffer buffer)
	{
		int _position = position;

		// Reads the 4-byte prefix written by encodeToWire; the text then spans position+4 to
		// position+4+length.
		int length = buffer.getInt(_position);

		// Jump 4 because getInt() == 4 bytes
		_position += 4;

		// Build new json object from retrieved buffer
        String jsonStr = buffer.getString(_position, _position + length);
        JsonObject contentJson = new JsonObject(jsonStr);

        String collectionName = contentJson.getString(JSON_COLLECTION_NAME);
        JsonObject findFilter = contentJson.getJsonObject(JSON_FIND_FILTER);
        String txId = contentJson.getString(JSON_TRANSACTION_ID);
        
        // The constructor rejects a null collectionName with IllegalArgumentException, so a block
        // without that key fails here.
        return new KeywordMessage(collectionName, findFilter, txId);
	}

	/*
	 * @see io.vertx.core.eventbus.MessageCodec#transform(java.lang.Object)
	 */
	@Override
	public KeywordMessage transform(final KeywordMessage message)
	{
		// Local deliveries hand the receiver this same instance rather than a copy.
		return message;
	}

	/*
	 * @see io.vertx.core.eventbus.MessageCodec#name()
	 */
	@Override
	public String name()
	{
		return this.getClass().getSimpleName();
	}

	/*
	 * @see io.vertx.core.eventbus.MessageCodec#systemCodecID()
	 */
	@Override
	public byte systemCodecID()
	{
        // -1 marks a user codec rather than a built-in Vert.x one.
        return -1;
	}

}
