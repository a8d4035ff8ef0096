/*
 * Holds the outcome of one HTTP request: a success flag, status code, response headers, body bytes
 * and an optional error text. All are set once in a constructor and read through getters; success
 * and status code are independent values, neither derived from the other.
 */
package com.lge.clip.http.request;

import io.vertx.core.MultiMap;

public final class HttpRequestResult {
    final boolean isSucceed;
    final int     statusCode;
    final MultiMap httpHeaders;
    final byte[] httpBody;
    final String errMessage;

    public HttpRequestResult(boolean isSucceed, int statusCode, MultiMap httpHeaders, byte[] httpBody) {
        this.isSucceed = isSucceed;
        this.statusCode = statusCode;
        this.httpHeaders = httpHeaders;
        this.httpBody = httpBody;
        // The short constructor leaves the error message null, which the result codec writes and
        // reads back as null.
        this.errMessage = null;
    }

    public HttpRequestResult(boolean isSucceed, int statusCode, MultiMap httpHeaders, byte[] httpBody, String errMessage) {
        this.isSucceed = isSucceed;
        this.statusCode = statusCode;
        this.httpHeaders = httpHeaders;
        this.httpBody = httpBody;
        this.errMessage = errMessage;
    }

    public boolean getSucceed() {
        return this.isSucceed;
    }

    public int getHttpStatusCode() {
        return this.statusCode;
    }

    /**
     * Returns the stored array itself, so changes made through it show in this result.
     */
    public byte[] getHttpBody() {
        return this.httpBody;
    }

    public MultiMap getHttpHeaders() {
        return this.httpHeaders;
    }

    public String getErrorMessage() {
        return this.errMessage;
    }
}
