package com.lge.clip.db.dao.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Eventbus message codec for {@link UpdateMessage}.
 */

public class UpdateMessageCodec implements MessageCodec<UpdateMessage, UpdateMessage>
{
	
	private static final String JSON_UPDATE_DATA = "updateData";
		
	/*
	 * @see io.vertx.core.eventbus.MessageCodec#encodeToWire(io.vertx.core.buffer.Buffer, java.lang.Object)
	 */
	@Override
	public void encodeToWire(final Buffer buffer, final UpdateMessage message)
	{
		// Wire layout: the length-prefixed update part first, then the whole keyword part written
		// by KeywordMessageCodec. decodeFromWire reads them back in this order.
		JsonObject jsonToEncode = new JsonObject();

		jsonToEncode.put(JSON_UPDATE_DATA, message.getUpdateData());
		
		// Encode json object to string, and put into buffer with length
		String jsonToStr = jsonToEncode.encode();
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
		
		KeywordMessageCodec keywordMessageCodec = new KeywordMessageCodec();
		
		keywordMessageCodec.encodeToWire(buffer, message);		
	}

	/*
	 * @see io.vertx.core.eventbus.MessageCodec#decodeFromWire(int, io.vertx.core.buffer.Buffer)
	 */
	@Override
	public UpdateMessage decodeFromWire(final int position, final Buffer buffer)
	{
		int _position = position;
		
		// Example: a 30-byte update JSON at position 0 puts the keyword part's length prefix at
		// 34. The += inside getString below moves _position to that offset.
		int length = buffer.getInt(_position);

		// Jump 4 because getInt() == 4 bytes
		_position += 4;

		// Build new json object from retrieved buffer
        String jsonStr = buffer.getString(_position, _position += length);
        JsonObject contentJson = new JsonObject(jsonStr);

        JsonObject updateData = contentJson.getJsonObject(JSON_UPDATE_DATA);
       
		// A new codec per call; it holds only constant keys, so no state carries over.
		KeywordMessageCodec keywordMessageCodec = new KeywordMessageCodec();

		// The keyword part follows right after the update data
		KeywordMessage kwMessage = keywordMessageCodec.decodeFromWire(_position, buffer);
				
        // Going through the constructor repeats every check on the receiving side, including the
        // non-empty updateData rule.
        return new UpdateMessage(kwMessage.getCollectionName(), kwMessage.getFindFilter(), kwMessage.getTxId(), updateData);
	}

	/*
	 * @see io.vertx.core.eventbus.MessageCodec#transform(java.lang.Object)
	 */
	@Override
	public UpdateMessage transform(final UpdateMessage message)
	{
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
        return -1;
	}

}
