package com.lge.clip.protocol.router;

/**
 * Interface that convert binary url data into objects to be used
 *
 * @param <T> the message type
 */
public interface IMessageParser<T> {
	
	/**
	 * Gets ParseMessage object by byte[] buffer
	 * 
	 * @param payload byte[]
	 * 
	 * @return callback message object
	 */
	public T parse(byte[] payload) throws Exception;
}
