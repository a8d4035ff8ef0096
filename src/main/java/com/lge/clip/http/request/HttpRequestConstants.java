/*
 * Shared JSON key names that the HTTP request codecs use to read and write message fields; the
 * string values form the wire format.
 */
package com.lge.clip.http.request;

public final class HttpRequestConstants {

  public static final String HTTP_URI = "uri";
  public static final String HTTP_HOST = "host";
  public static final String HTTP_PORT = "port";

  public static final String HTTP_BODY = "httpBody";
  public static final String HTTP_HEADERS = "httpHeaders";
  public static final String HTTP_METHOD = "method";

  public static final String HTTP_USE_SNI = "useSni";
  public static final String HTTP_USE_SSL = "useSsl";
  public static final String HTTP_IDLE_TIMEOUT = "idleTimeout";
  public static final String HTTP_REQUEST_TIMEOUT = "requestTimeout";

  public static final String HTTP_SSL_PROPERTIES = "sslProperties";

  public static final String HTTP_USE_KEEPALIVE = "useKeepAlive";
  public static final String HTTP_USE_PIPELINE = "usePipeLine";
  /**
   * The value spells pipeLineLimit with a capital L; encoder and decoder must use the same string
   * or the limit is lost.
   */
  public static final String HTTP_PIPELINE_LIMIT = "pipeLineLimit";
  public static final String HTTP_MAX_POOL_SIZE = "maxPoolSize";


  /**
   * Keys for describing a request's outcome: status code, error code, success flag and error text.
   */
  public static final String HTTP_STATUS_CODE = "httpStatusCode";
  public static final String HTTP_REQUEST_ERROR_CODE = "httpRequestErrorCode";
  public static final String HTTP_REQUEST_SUCCESS = "httpRequestSuccess";
  public static final String HTTP_ERROR_MESSAGE = "httpErrorMsg";

  /**
   * Holds only constants, so the private constructor prevents instances.
   */
  private HttpRequestConstants() {
    // Don`t allow instantiation
  }
}
