/*
 * Turns a raw request body into a DeviceMessage, hex-dumping the bytes at debug level first.
 */
package com.lge.clip.protocol.router;

import com.lge.clip.mq.DeviceMessage;
import com.lge.clip.util.HexDump;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public class DeviceMessageParser implements IMessageParser<DeviceMessage> {
	Logger logger = LoggerFactory.getLogger(getClass().getName());
	
	@Override
	public DeviceMessage parse(byte[] payload) throws Exception {
		
		if (logger.isDebugEnabled()) {
			logger.debug("message HexDump:" + HexDump.dumpHexString(payload));
	   }

		// Exceptions propagate; the router verticle turns them into a failed result and a 500
		// response.
		return DeviceMessage.parseAndMakeTxId(payload);
	}

}
