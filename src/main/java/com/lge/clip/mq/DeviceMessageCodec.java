package com.lge.clip.mq;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Event bus codec for DeviceMessage. On the wire it is a 4-byte byte length followed by a JSON
 * object with the message body and its transaction id; local delivery passes the object through.
 */
public class DeviceMessageCodec implements MessageCodec<DeviceMessage, DeviceMessage> {
	private static final String JSON_BODY = "body";
	private static final String JSON_TX_ID = "txId";

	@Override
	public void encodeToWire(Buffer buffer, DeviceMessage message) {
		JsonObject jsonToEncode = new JsonObject();
		jsonToEncode.put(JSON_BODY, message.getJsonBody());
		jsonToEncode.put(JSON_TX_ID, message.getTxId());

		byte[] json = jsonToEncode.encode().getBytes(StandardCharsets.UTF_8);
		buffer.appendInt(json.length);
		buffer.appendBytes(json);
	}

	@Override
	public DeviceMessage decodeFromWire(int position, Buffer buffer) {
		int length = buffer.getInt(position);
		JsonObject contentJson = new JsonObject(buffer.getString(position + 4, position + 4 + length));

		DeviceMessage message = new DeviceMessage();
		message.setJsonBody(contentJson.getJsonObject(JSON_BODY));
		message.setTxId(contentJson.getString(JSON_TX_ID));
		return message;
	}

	@Override
	public DeviceMessage transform(DeviceMessage message) {
		return message;
	}

	@Override
	public String name() {
		return this.getClass().getSimpleName();
	}

	@Override
	public byte systemCodecID() {
		return -1;
	}
}
