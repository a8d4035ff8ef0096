package com.lge.clip.protocol.router;

/**
 * This interface is introduced for logging messages received by Protocol Router Server
 */
public interface IProtocolLogger {
	/**
	 * Writes in the log
	 * 
	 * @param method	request method
	 * @param url		request path
	 * @param data		request data
	 * @param messageId	request messageId
	 */
	public void writeLog(String method, String url, String data, String messageId);
}
