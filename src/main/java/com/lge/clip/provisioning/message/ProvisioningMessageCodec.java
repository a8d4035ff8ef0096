/*
 * Serializes ProvisioningMessage for the event bus wire as a 4-byte length prefix followed by the
 * JSON text, and reads it back the same way. Each field is stored under a short JSON key. Local
 * delivery skips the wire and uses transform, which hands over the same instance.
 */
package com.lge.clip.provisioning.message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;

public class ProvisioningMessageCodec implements MessageCodec<ProvisioningMessage, ProvisioningMessage> {

    private static final String JSON_DEVICE_ID = "deviceId";
    private static final String JSON_COMMAND = "cmd";
    private static final String JSON_DATA = "data";
    private static final String JSON_KIND = "kind";
    private static final String JSON_MESSAGE_ID = "mid";
    private static final String JSON_TRANSACTION_ID = "txId";

    @Override
    public void encodeToWire(Buffer buffer, ProvisioningMessage message) {
        JsonObject jsonToEncode = new JsonObject();

        jsonToEncode.put(JSON_DEVICE_ID, message.getDeviceId());
        jsonToEncode.put(JSON_COMMAND, message.getCmd());
        jsonToEncode.put(JSON_DATA, message.getData());
        jsonToEncode.put(JSON_KIND, message.getKind());
        jsonToEncode.put(JSON_MESSAGE_ID, message.getMessageId());
        jsonToEncode.put(JSON_TRANSACTION_ID, message.getTxId());

        // Encode object to string
        String jsonToStr = jsonToEncode.encode();

        // Length of JSON
        int length = jsonToStr.getBytes(StandardCharsets.UTF_8).length;

        // Write data into given buffer
        buffer.appendInt(length);
        // appendString writes UTF-8 by default, so the bytes written match the length prefix.
        buffer.appendString(jsonToStr);
    }

    @Override
    public ProvisioningMessage decodeFromWire(int position, Buffer buffer) {
        // For example, at position 10 with a length of 50, the JSON is read from byte 14 up to
        // byte 64.
        int length = buffer.getInt(position);

        // Position of JSON string: skip the 4-byte length
        position += 4;

        // Get JSON string by its length
        String jsonStr = buffer.getString(position, position + length);
        JsonObject contentJson = new JsonObject(jsonStr);

        // Get JSON object fields
        String deviceId = contentJson.getString(JSON_DEVICE_ID);
        String command = contentJson.getString(JSON_COMMAND);
        // Keys absent from the JSON come back null; the constructor copies data, so an encoded
        // message must carry a data object.
        JsonObject data = contentJson.getJsonObject(JSON_DATA);
        String kind = contentJson.getString(JSON_KIND);
        Long messageId = contentJson.getLong(JSON_MESSAGE_ID);
        String txId = contentJson.getString(JSON_TRANSACTION_ID);

        // We can finally create custom object.
        return new ProvisioningMessage(deviceId, command, data, kind, messageId, txId);
    }

    @Override
    public ProvisioningMessage transform(ProvisioningMessage message) {
        // Local sends get the same object without a copy; the message's final fields and copied
        // data make it shareable.
        return message;
    }

    @Override
    public String name() {
        // The simple class name serves as the codec name, which must be unique among codecs
        // registered on the event bus.
        return this.getClass().getSimpleName();
    }

    /**
     * Vert.x requires user-defined codecs to return -1; other IDs are reserved for its built-in
     * codecs.
     */
    @Override
    public byte systemCodecID() {
        // Always -1
        return -1;
    }
}
