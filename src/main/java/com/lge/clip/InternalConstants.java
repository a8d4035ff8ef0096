/*
 * Holds the string keys, separators, JSON field names, HTTP values and type tags shared across the
 * package as compile-time constants. The class is deprecated and cannot be instantiated. In the
 * shown code, Starter reads the deployment map under CONF_DEPLOY_VERTICLE_CONFIGS.
 * ManagementRouterVerticle uses the transaction-id and success field names, the status codes, the
 * Content-Type header and the plain-text MIME type.
 */
package com.lge.clip;

/**
 * Because of this annotation, each use of these constants outside deprecated code draws a compiler
 * deprecation warning.
 */
@Deprecated
public final class InternalConstants {
    /**
     * The private constructor keeps the holder from being instantiated. Every field is a static
     * final compile-time constant, so callers copy the values when they are compiled, and a
     * changed value takes effect in a caller only once that caller is recompiled.
     */
    private InternalConstants() {
    }

    /*
     * Configuration Constants
     */
    public static final String CONF_COMMON_CONFIG = "commonConfig";
    /**
     * Key in the top-level configuration whose object maps names to per-verticle deployment
     * configs. Starter removes its router deployer entry from that object before deploying the
     * rest.
     */
    public static final String CONF_DEPLOY_VERTICLE_CONFIGS = "verticlesConfig";
    public static final String CONF_VERTICAL_PATH = "verticlePath";
    public static final String CONF_VERTICAL_MULTI_THREADED = "verticleMultiThreaded";
    public static final String CONF_USE_LOCAL_EVENTBUS = "useLocalEventbus";
    public static final String CONF_DB_CLIENT_URI = "dbClientUri";
    public static final String CONF_CREDENTIAL_FILE_PATH = "credentialFilePath";
    public static final String CONF_CREDENTIAL_PROFILE_NAME = "credentialProfileName";
    public static final String CONF_AWS_REGION = "awsRegion";
    public static final String CONF_DEPLOY_PATH = "deployPath";
    public static final String CONF_MQ_BROKER_URI = "brokerUri";
    public static final String CONF_MQ_CLEAN_SESSION = "cleanSession";
    public static final String CONF_MQ_QOS = "qos";
    public static final String CONF_MQ_MAXINFLIGHT = "maxInflight";
    public static final String CONF_RETAINED_BY_BROKER = "retainedByBroker";
    public static final String CONF_PERSISTENT_DATA_STORE_PATH = "persistentDataStorePath";
    public static final String CONF_CONNECTION_TIMEOUT = "connectionTimeoutSeconds";
    public static final String CONF_KEEP_ALIVE_INTERVAL = "keepAliveIntervalSeconds";
    public static final String CONF_LAST_WILL_AND_TESTAMENT_TOPIC = "lastWillAndTestamentTopic";
    public static final String CONF_LAST_WILL_AND_TESTAMENT_MESSAGE = "lastWillAndTestamentMessage";
    public static final String CONF_RECONNECTION_PERIOD = "reconnectionSeconds";
    public static final String CONF_TOPIC_PREFIX = "topicPrefix";
    public static final String CONF_CLIENT_ID_PREFIX = "clientIdPrefix";
    public static final String CONF_AUTH = "auth";
    public static final String CONF_AUTH_USER_NAME = "username";
    public static final String CONF_AUTH_PASSWORD = "password";
    public static final String CONF_SERVER_UUID = "uuid";
    public static final String CONF_SSL_PROPERTIES = "sslProperties";
    public static final String CONF_SSL_PROTOCOL = "protocol";
    public static final String CONF_SSL_CA_CERTIFICATE_PATH = "caCertificateResourcePath";
    public static final String CONF_SSL_TRUST_STORE_TYPE = "trustStoreType";
    public static final String CONF_SSL_TRUST_STORE_PASSWORD = "trustStorePassword";
    public static final String CONF_USE_SSL = "useSSL";
    public static final String CONF_SSL_SERVER_CERTIFICATE_PATH = "serverCertificateResourcePath";
    public static final String CONF_SSL_KEY_STORE_PASSWORD = "keyStorePassword";
    public static final String CONF_DEVICE_ENCODING = "deviceEncoding";

    /**
     * Placeholder transaction ids; each value is the same text as its constant name.
     */
    public static final String TXID_ERROR_BEFORE_TXID_ISSUED = "TXID_ERROR_BEFORE_TXID_ISSUED";
    public static final String TXID_NOT_APPLICABLE = "TXID_NOT_APPLICABLE";

    /**
     * File paths and MQTT topics use a slash, while event-bus addresses and name-uuid joins use an
     * underscore, so swapping these constants changes the shape of every joined name.
     */
    public static final String SEP_FILE = "/";
    public static final String SEP_EVENTBUS_ADDRESS = "_";
    public static final String SEP_MQTT = "/";
    public static final String SEP_NAME_UUID = "_";

    /**
     * JSON_TRANSACTION_ID is the key under which ManagementRouterVerticle stores each request's
     * generated id, and JSON_SUCCESS is the field of its start-check reply.
     */
    public static final String JSON_DEVICE_ID = "deviceId";
    public static final String JSON_REQUESTER = "requester";
    public static final String JSON_TRANSACTION_ID = "txId";
    public static final String JSON_TRANSACTION_PRIVATE_SPACE = "txPrivateSpace";
    public static final String JSON_KEY = "key";
    public static final String JSON_SOURCE_NAME = "sourceName";
    public static final String JSON_TARGET_NAME = "targetName";
    public static final String JSON_SUCCESS = "success";
    public static final String JSON_DEPLOYMENT_ID = "deploymentId";
    public static final String JSON_DEPLOYMENT_KEY = "deploymentKey";
    /**
     * These two hold the same strings as CONF_SSL_CA_CERTIFICATE_PATH and
     * CONF_SSL_TRUST_STORE_PASSWORD, so a JSON object read with either set finds the same fields.
     */
    public static final String JSON_SSL_CA_CERTIFICATE_PATH = "caCertificateResourcePath";
    public static final String JSON_SSL_TRUST_STORE_PASSWORD = "trustStorePassword";
    public static final String JSON_HOST = "host";
    public static final String JSON_HTTP_BODY = "httpBody";
    public static final String JSON_HTTP_BODY_BASE64 = "httpBodyBase64";
    public static final String JSON_HTTP_HEADERS = "httpHeaders";
    public static final String JSON_HTTP_PARAMS = "httpParams";
    public static final String JSON_HTTP_STATUS_CODE = "httpStatusCode";
    public static final String JSON_HTTP_VERSION = "version";
    public static final String JSON_HTTP_METHOD = "method";
    public static final String JSON_HTTP_URI = "uri";
    public static final String JSON_HTTP_PATH = "path";
    public static final String JSON_HTTP_QUERY = "query";
    /**
     * Unlike its camel-case neighbours, this key is written with an underscore.
     */
    public static final String JSON_HTTP_REMOTE_ADDRESS = "remote_address";
    public static final String JSON_HTTP_ABSOLUTE_URI = "absoluteUri";

    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_APPLICATION_JSON = "application/json";

    /**
     * ManagementRouterVerticle answers unmatched URIs with HTTP_STATUS_CODE_NOT_FOUND and failed
     * test routing with HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR.
     */
    public static final int HTTP_STATUS_CODE_SUCCESS = 200;
    public static final int HTTP_STATUS_CODE_BAD_REQUEST = 400;
    public static final int HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_STATUS_CODE_NOT_FOUND = 404;

    public static final String CHAR_SET_UTF8 = "UTF-8";
    /**
     * DEFAULT_CHAR_SET is an alias of CHAR_SET_UTF8, so the two always hold the same string.
     */
    public static final String DEFAULT_CHAR_SET = CHAR_SET_UTF8;

    /**
     * TYPE_JSONOBJECT's value is the short tag jobject rather than the type name, so compare
     * against the constant and not a spelled-out name.
     */
    public static final String TYPE_STRING = "string";
    public static final String TYPE_JSONOBJECT = "jobject";
    public static final String TYPE_LONG = "long";

}
