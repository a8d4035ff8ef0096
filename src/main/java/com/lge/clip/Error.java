/*
 * Numeric codes and message texts for success and for HTTP, MQTT and provisioning errors. Codes
 * are hex int constants grouped by leading digit: 0x3xxx for file reading, 0x7xxx for MQTT checks,
 * 0x8xxx for internal errors and 0x9xxx for provisioning. Only some messages have a matching code,
 * paired by the same suffix after CODE_ and STR_.
 */
package com.lge.clip;

/**
 * Inside package com.lge.clip the simple name Error resolves to this class rather than
 * java.lang.Error, which then needs its full name.
 */
public class Error {
	/**
	 * Zero means success, so every error code here is nonzero; the smallest, 0x3002, is 12290.
	 */
	public static final int CODE_SUCCESS = 0;
	public static final String STR_SUCCESS = "success";

	// http and mqtt error
	public static final String STR_CANNOT_PARSE_JSON_BODY = "cannot parse json body:";
	public static final String STR_CANNOT_MATCH_URI = "Cannot match URI:";
	public static final String STR_CANNOT_FIND_SERVICE = "cannot find service";
	public static final String STR_BAD_REQUEST = "bad http request:";
	/**
	 * Has no code, unlike the read failure below it.
	 */
	public static final String STR_CANNOT_FIND_FILE = "can not find a file:";
	public static final int CODE_CANNOT_READ_FILE = 0x3002;
	public static final String STR_CANNOT_READ_FILE = "can not read a file:";
	public static final String STR_SOCKET_EXCEPTION = "socket exception, message:";
	public static final String STR_CANNOT_PUBLISH_DELIVERY_MSG = "can not publish delivery message";
	public static final String STR_CANNOT_SUBSCRIBE_TOPIC_ON_MQ = "cannot subscribe topic on message queue";
	public static final String STR_CANNOT_UNSUBSCRIBE_TOPIC_ON_MQ = "cannot unsubscribe topic on message queue";
	public static final String STR_DEVICE_ID_KEYID_MANDATORY = "DeviceId and KeyId are Mandatory";
	public static final String STR_PROVISIOINING_KEY_MANDATORY = "Provisioning Key is Mandatory";
	public static final String STR_DEPLOY_SOURCE_NAME_MANDATORY = "Deploy sourceName is Mandatory";
	public static final String STR_DEVICE_ID_MANDATORY = "DeviceId is Mandatory";
	public static final String STR_UNKNOWN_URL_PATH = "unknown url path:";
	public static final String STR_TIMEOUT_MS = "timeout (ms):";
	// special mqtt error case
	public static final int CODE_UNKNOWN_COMMAND = 0x7001;
	public static final String STR_UNKNOWN_COMMAND = "unknown command:";
	public static final int CODE_INVALID_PAYLOAD_LENGTH = 0x7002;
	public static final String STR_INVALID_PAYLOAD_LENGTH = "invalid payload length:";
	public static final int CODE_INVALID_BLOCK_NUMBER = 0x7003;
	public static final String STR_INVALID_BLOCK_NUMBER = "invalid block number:";
	public static final int CODE_INVALID_DEVICEID = 0x7004;
	public static final String STR_INVALID_DEVICEID = "invalid deviceId:";
	/**
	 * The only 0x8xxx code, decimal 32769.
	 */
	public static final int CODE_SERVER_INTERNAL = 0x8001;
	public static final String STR_SERVER_INTERNAL = "internal server error:";

	// detailed error code for provisioning
	public static final int CODE_PROVISIONING_COMMAND_NULL = 0x9001;
	public static final String STR_PROVISIONING_COMMAND_NULL = "provisioning command is null";
	public static final int CODE_INVALID_PROVISIONING_COMMAND = 0x9002;
	public static final String STR_INVALID_PROVISIONING_COMMAND = "invalid provisioning command";
	public static final int CODE_INSUFFICIENT_PROVISIONING_DATA = 0x9003;
	public static final String STR_INSUFFICIENT_PROVISIONING_DATA = "insufficient provisioning data";
	public static final int CODE_CLOUDLET_DOES_NOT_EXIST = 0x9004;
	public static final String STR_CLOUDLET_DOES_NOT_EXIST = "cloudlet does not exist";
	public static final int CODE_CANNOT_CLEAN_CLOUDLET_PRIVATE_SPACE = 0x9005;
	public static final String STR_CANNOT_CLEAN_CLOUDLET_PRIVATE_SPACE = "cannot clean cloudlet private space";

	public static final int CODE_PROVISIONING_DEPLOY_FAILED = 0x9011;
	public static final String STR_PROVISIONING_DEPLOY_FAILED = "provisioning deploy failed";
	public static final int CODE_PROVISIONING_UNDEPLOY_FAILED = 0x9012;
	public static final String STR_PROVISIONING_UNDEPLOY_FAILED = "provisioning undeploy failed";

	/**
	 * Private, so the class is never instantiated from outside.
	 */
	private Error() {
	}
}
