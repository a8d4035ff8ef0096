/*
 * Builds and reads the JSON messages exchanged with devices. The static makeJsonBody methods
 * assemble a body of device id, message id, command, type code and data. makeClipMessage turns a
 * body into bytes, and parse or parseAndMakeTxId turn received bytes back into an instance whose
 * getters read fields from the parsed body. DataType maps a data value to the numeric type code
 * stored under "type", and getType maps the code back.
 */
package com.lge.clip.mq;

import com.lge.clip.Error;
import com.lge.clip.InternalConstants;
import com.lge.clip.util.SecureRandomGenerator;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class DeviceMessage {
	/**
	 * did, mid, cmd, kind, type and data are read at the top level of the body, while xid, len,
	 * host and port are put inside data.
	 */
	public static final String DEVICE_ID = "did";
	public static final String MESSAGE_ID = "mid";
	public static final String COMMAND = "cmd";
	public static final String KIND = "kind";
	public static final String TYPE = "type";
	public static final String DATA = "data";
	public static final String IMAGE_ID = "xid";
	public static final String LENGTH = "len";
	public static final String HOST = "host";
	public static final String PORT = "port";

	public static final String CMD_COMPLETE_PROVISIONING = "completeProvisioning";
	public static final String CMD_LOG_CONSOLE = "logger.console";
	public static final String CMD_LOG_SERVICE = "logger.service";
	public static final String CMD_LOG_RUNTIME = "logger.runtime";
	public static final String CMD_DELIVERY = "startDelivery";
	
	private JsonObject jsonBody = null;
	/**
	 * Holds the placeholder constant until setTxId runs, as it does in parseAndMakeTxId; parse
	 * alone leaves the placeholder in place.
	 */
	private String transactionId = InternalConstants.TXID_ERROR_BEFORE_TXID_ISSUED;
	
	public static <T> JsonObject makeJsonBody(String deviceId, String command, String host, int port, String imageId, int length) {
		JsonObject data = new JsonObject();
		data.put(IMAGE_ID, imageId);
		data.put(LENGTH, length);
		data.put(HOST, host);
		data.put(PORT, port);
		return DeviceMessage.makeJsonBody(deviceId, command, data);
	}

	public static JsonObject makeJsonBody(String deviceId, String command, String host, JsonObject data) {
		// A null or empty host is written as the literal string "null", not as a JSON null, and it
		// is put into the caller's own data object.
		if (StringUtils.isEmpty(host)) {
			host = "null";
		}
		data.put(HOST, host);
		return DeviceMessage.makeJsonBody(deviceId, command, data);
	}
	
	public static <T> JsonObject makeJsonBody(String deviceId, String command, T data) {
		JsonObject body = new JsonObject();
		body.put(DEVICE_ID, deviceId);
		// The message id is the current epoch time in milliseconds, not a counter.
		body.put(MESSAGE_ID, Instant.now().toEpochMilli());
		body.put(COMMAND, command);
		// The type code comes from the data's class: a String gives 1, a JsonObject 0, null 2 and
		// any other class -1.
		body.put(TYPE, DataType.getTypeValue(data));
		body.put(DATA, data);
	
		return body;
		}

	public static byte[] makeClipMessage(byte[] body) {
		// Copies the bytes into a buffer of exactly body.length, so array() returns a new array
		// with the same contents.
		ByteBuffer buffer = ByteBuffer.allocate(body.length);
		buffer.put(body);

		return buffer.array();
	}
	
	public static byte[] makeClipMessage(JsonObject body) {
		// String.getBytes() encodes with the platform default charset, and parse decodes with the
		// same default.
		return makeClipMessage(body.toString().getBytes());
	}

	public static DeviceMessage parse(byte[] message) throws IllegalArgumentException {
		// Null input gives a NullPointerException, and invalid JSON gives an
		// IllegalArgumentException carrying the decoder's message.
		if (Objects.isNull(message)) {
			throw new NullPointerException("Message is null");
		}
		
		DeviceMessage me = new DeviceMessage();
		String jsonBody = new String(message);
		
		try {
			me.jsonBody = new JsonObject(jsonBody);
		} catch (DecodeException de) {
			throw new IllegalArgumentException(Error.STR_CANNOT_PARSE_JSON_BODY + de.getMessage());
		}
		
		return me;

	}

	public static DeviceMessage parseAndMakeTxId(byte[] message) throws Exception {
		DeviceMessage deviceMsg = DeviceMessage.parse(message);
		deviceMsg.setTxId(SecureRandomGenerator.nextTxId());
		return deviceMsg;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("body: ").append(jsonBody.toString());
		return sb.toString();
	}

	public String getCommand() {
		// Each getter returns null when no body has been set, and also when the key is absent from
		// the body.
		if (this.jsonBody == null) return null;
		return this.jsonBody.getString(COMMAND);
	}

	public String getDeviceId() {
		if (this.jsonBody == null) return null;
		return jsonBody.getString(DEVICE_ID);
	}

	public String getKind() {
		if (this.jsonBody == null) return null;
		return jsonBody.getString(KIND);
	}

	public Long getMessageId() {
		if (this.jsonBody == null) return null;
		return jsonBody.getLong(MESSAGE_ID);
	}

	public Object getData() {
		if (this.jsonBody == null) return null;
		return jsonBody.getValue(DATA);
	}
	
	public DataType getType() {
		if (this.jsonBody == null) return null;
		// The body carries the type code, so the constant is found by its code.
		Integer typeCode = jsonBody.getInteger(TYPE);
		// For example, code 1 returns STRING here and code -1 returns UNDEFINED.
		for (DataType type : DataType.values()) {
			if (Objects.equals(typeCode, type.getDataTypeCode())) {
				return type;
			}
		}
		// A missing code gives NULL and an unknown one UNDEFINED, as valueof does.
		return DataType.valueof(typeCode);
	}
	
	public JsonObject getJsonBody() {
		return jsonBody;
	}

	public void setJsonBody(JsonObject jsonBody) {
		this.jsonBody = jsonBody;
	}

	public String getTxId() {
		return transactionId;
	}

	public void setTxId(String transactionId) {
		this.transactionId = transactionId;
	}

	static public enum DataType {
		JSONOBJECT(0), STRING(1), NULL(2), UNDEFINED(-1);
		
		private int dataTypeCode;
		
		DataType(int dataTypeCode) {
			this.dataTypeCode = dataTypeCode;
		}
		
		static public <T> int getTypeValue(T object) {
			return DataType.valueof(object).getDataTypeCode();
		}
		
		// maps an object to a constant by its upper-cased simple class name
		static public <T> DataType valueof(T object) {
			if (Objects.isNull(object)) {
				return NULL;
			}
			
			// Only the simple name counts, so a String gives "STRING"; an Integer gives "INTEGER",
			// which matches no constant and so yields UNDEFINED.
			String typeName = object.getClass().getSimpleName(); 
			try {
				return DataType.valueOf(typeName.toUpperCase());
			} catch (IllegalArgumentException ie) {
				return UNDEFINED;
			}
		}
		
		public int getDataTypeCode() {
			return dataTypeCode;
		}
	}
	
}
