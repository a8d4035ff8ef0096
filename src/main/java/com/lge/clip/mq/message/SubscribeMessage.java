package com.lge.clip.mq.message;

/**
 * topic에 대해 구독하기 위한 메시지
 */
public final class SubscribeMessage {
	private final String topic;				// mqtt topic
	private final String subscriberAddress;	// subscriber 수신 주소
	
	/**
	 * Neither argument is checked, so either field may be null; the codec writes and reads them as
	 * given.
	 */
	public SubscribeMessage(String topic, String subscriberAddress) {
		this.topic = topic;
		this.subscriberAddress = subscriberAddress;
	}
	
	/**
	 * Gets topic
	 *
	 * @return value of topic
	 */
	public String getTopic() {
		return topic;
	}
	
	/**
	 * subscriber 수신주소 반환
	 *
	 * @return value of 수신주소
	 */
	public String getSubscriberAddress() {
		return subscriberAddress;
	}

	@Override
	public String toString() {
		return "SubscribeMessage [topic=" + topic + ", subscriberAddress=" + subscriberAddress + "]";
	}
	
}
