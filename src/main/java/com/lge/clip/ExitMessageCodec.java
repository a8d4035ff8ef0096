package com.lge.clip;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * message codec class to pass an exit message through the EventBus
 */
class ExitMessageCodec implements MessageCodec<ExitMessage, ExitMessage> {
	private static final String JSON_REQUESTER = "requester";
	private static final String JSON_CAUSE = "cause";

	/**
	 * Encode ExitMessage to transmit the message through EventBus
	 *
	 * @param buffer
	 *            buffer for adding encoded data
	 * @param message
	 *            ExitMessage to encode
	 */
	@Override
	public void encodeToWire(Buffer buffer, ExitMessage message) {
		JsonObject jsonToEncode = new JsonObject();
		jsonToEncode.put(JSON_REQUESTER, message.getProducer());
		jsonToEncode.put(JSON_CAUSE, message.getCause());

		// Encode object to string
		String jsonToStr = jsonToEncode.encode();
		// Length of JSON: is NOT characters count
		int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

		// The length prefix counts UTF-8 bytes, not characters, because decoding reads that many
		// bytes. For example, "é" is 1 character but 2 bytes.
		buffer.appendInt(length);
		buffer.appendString(jsonToStr);
	}

	/**
	 * Decode ExitMessage from EventBus
	 *
	 * @param position
	 *            Specifies the position to read from the buffer
	 * @param buffer
	 *            contained bytes
	 * @return ExitMessage decoded from the buffer
	 */
	@Override
	public ExitMessage decodeFromWire(int position, Buffer buffer) {

		// The layout must mirror encodeToWire: a 4-byte int length, then exactly that many bytes
		// of UTF-8 JSON.
		int length = buffer.getInt(position);
		// Get JSON string by it`s length
		position += 4;
		// The end index is start plus length; the updated position is not used afterwards.
		String jsonStr = buffer.getString(position, position += length);
		JsonObject contentJson = new JsonObject(jsonStr);

		String requester = contentJson.getString(JSON_REQUESTER);
		String cause = contentJson.getString(JSON_CAUSE);

		return new ExitMessage(requester, cause);
	}

	@Override
	public ExitMessage transform(ExitMessage message) {
		// Local delivery hands over the same instance without copying; ExitMessage has only final
		// fields.
		return message;
	}

	@Override
	public String name() {
		// Returns "ExitMessageCodec"; registration and sending must use this same name.
		return getClass().getSimpleName();
	}

	@Override
	public byte systemCodecID() {
		// Vert.x requires -1 for user-defined codecs.
		return -1;
	}
}
