/*
 * Maps a request failure cause to the numeric code sent back in event-bus failure replies.
 */
package com.lge.clip.http.request;

import io.vertx.core.VertxException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public enum HttpRequestErrorCode {
  FAIL(0), CONNECTION_EXCEPTION(400), REQUEST_TIMED_OUT(401);
  private int errorCode = -1;

  private HttpRequestErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public int getCode() {
    return errorCode;
  }

  public static int getErrorCode(Throwable throwable) {
    // IOException and VertxException give 400, TimeoutException gives 401, anything else,
    // including null, gives 0.
    if (throwable instanceof IOException || throwable instanceof VertxException) {
      return CONNECTION_EXCEPTION.getCode();
    } else if (throwable instanceof TimeoutException) {
      return REQUEST_TIMED_OUT.getCode();
    } else {
      return FAIL.getCode();
    }
  }
}
