package com.lge.clip.mq.message;

/**
 * topic에 payload를 발행하기 위한 메시지
 */
public final class PublishMessage {
	private final String topic;		// mqtt topic
	private final byte[] payload;	// 발행할 데이터

	public PublishMessage(String topic, byte[] payload) {
		this.topic = topic;
		this.payload = payload;
	}

	public String getTopic() {
		return topic;
	}

	public byte[] getPayload() {
		return payload;
	}
}
