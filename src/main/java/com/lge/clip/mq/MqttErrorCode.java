package com.lge.clip.mq;

/**
 * These codes are sent as event bus failure codes. FAIL is 0 even though it is declared last.
 */
public enum MqttErrorCode {
	ILLEGAL_ARGUMENT(1),	// topic or callback is null
	ILLEGAL_STATE(2),
	NOT_SUBSCRIBED(3),		// there is no subscribed topic regarding passed arguments
	FAIL(0);				// others
	
	private int errorCode;
	
	MqttErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getCode() {
		return this.errorCode;
	}
}
