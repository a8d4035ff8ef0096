/*
 * Mutable holder for one outgoing HTTP request: the target uri, method, headers, body bytes,
 * timeout and the HttpClient to send it on. Each setter stores its argument as given and each
 * getter returns it unchanged, with no checks. A timeout that is never set reads as 0.
 */
package com.lge.clip.http.request;

import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpMethod;

/**
 * One HTTP request as HttpEventbusSender hands it to HttpClientRequestVerticle, together with the
 * client that open() chose for it.
 */
public class HttpRequestParam {
  String uri;
  private HttpMethod httpMethod;
  private MultiMap httpHeader;
  private byte[] httpBody;
  private long requestTimeout;
  private HttpClient client;

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public HttpMethod getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(HttpMethod httpMethod) {
    this.httpMethod = httpMethod;
  }

  public MultiMap getHttpHeader() {
    return httpHeader;
  }

  public void setHttpHeader(MultiMap httpHeader) {
    this.httpHeader = httpHeader;
  }

  /**
   * Returns the stored array itself, so writes to it change the request's body.
   */
  public byte[] getHttpBody() {
    return httpBody;
  }

  public void setHttpBody(byte[] httpBody) {
    this.httpBody = httpBody;
  }

  public long getRequestTimeout() {
    return requestTimeout;
  }

  public void setRequestTimeout(long requestTimeout) {
    this.requestTimeout = requestTimeout;
  }

  public HttpClient getClient() {
    return client;
  }

  public void setClient(HttpClient client) {
    this.client = client;
  }
}
