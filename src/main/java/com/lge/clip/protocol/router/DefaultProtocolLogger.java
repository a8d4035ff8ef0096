/*
 * Adapts a Vert.x Logger to IProtocolLogger, writing each received request's method, path, body
 * and message id as one info line.
 */
package com.lge.clip.protocol.router;

import io.vertx.core.logging.Logger;
import io.vertx.core.spi.logging.LogDelegate;

class DefaultProtocolLogger extends Logger implements IProtocolLogger {

	public DefaultProtocolLogger(LogDelegate delegate) {
		super(delegate);
	}

	@Override
	public void writeLog(String method, String path, String data, String msgId) {
		info("recieved message , method : "+method+" , path : "+ path +" , data : "+data + ", msgId : " + msgId);
	}

}
