/*
 * Wraps one request with a transaction id and creation time for tracing and timing across the
 * event bus.
 */
package com.lge.clip.http.request;

public class HttpRequestEventbusParam {
  HttpRequestParam reqParam;
  private static long sPreTxId;
  private final long txId;
  private final long startTime;

  public HttpRequestEventbusParam(HttpRequestParam reqParam) {
    this.reqParam = reqParam;
    // The static counter wraps instead of overflowing: once it reaches Long.MAX_VALUE the next id
    // is 0, then 1.
    if (sPreTxId == Long.MAX_VALUE) {
      txId = 0;
      sPreTxId = 0;
    } else {
      txId = ++sPreTxId;
    }
    startTime = System.currentTimeMillis();
  }

  /**
   * Keeps an id and start time given by the caller instead of drawing a new id.
   */
  public HttpRequestEventbusParam(HttpRequestParam reqParam, long txId, long startTime) {
    this.reqParam = reqParam;
    this.txId = txId;
    this.startTime = startTime;
  }

  public long getTxId() {
    return txId;
  }

  public long getStartTime() {
    return startTime;
  }

  public HttpRequestParam getReqParam() {
    return reqParam;
  }
}
