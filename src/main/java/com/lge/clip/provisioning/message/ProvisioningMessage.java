/*
 * An immutable provisioning request passed between verticles. The data object is copied when the
 * message is built and on every read, so callers never share it with the message. Loading the
 * class registers ProvisioningMessageCodec as the default codec for this type on the current
 * Vert.x event bus.
 */
package com.lge.clip.provisioning.message;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

/**
 * Provisioning request passed over the event bus.
 */
public final class ProvisioningMessage {
    private final String deviceId;
    private final String cmd;
    private final JsonObject data;
    private final String txId;
    private final String kind;
    private final Long messageId;

    static {
        // The class must first be loaded on a Vert.x thread, because Vertx.currentContext()
        // returns null elsewhere and class initialization would then fail.
        final EventBus sEventBus = Vertx.currentContext().owner().eventBus();

        // A static initializer runs once per class loader, so this registration happens once per
        // loading.
        sEventBus.registerDefaultCodec(ProvisioningMessage.class, new ProvisioningMessageCodec());
    }

    public ProvisioningMessage(String deviceId, String cmd, JsonObject data, String kind, Long messageId, String txId) {
        this.deviceId = deviceId;
        this.cmd = cmd;
        // data must be non-null, since copy() is called on it directly.
        this.data = data.copy();
        this.kind = kind;
        this.messageId = messageId;
        this.txId = txId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTxId() {
        return txId;
    }

    public String getKind() {
        return kind;
    }

    public Long getMessageId() {
        return messageId;
    }

    public String getCmd() {
        return cmd;
    }

    public JsonObject getData() {
        return data.copy();
    }

    @Override
    public String toString() {
        return "ProvisioningMessage [deviceId=" + deviceId + ", cmd=" + cmd + ", data=" + data + ", kind=" + kind
                        + ", messageId=" + messageId + ", txId=" + txId + "]";
    }
}
