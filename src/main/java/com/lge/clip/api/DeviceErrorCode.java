package com.lge.clip.api;

/**
 * getCode values are compared against ReplyException.failureCode().
 */
public enum DeviceErrorCode {

    ILLEGAL_ARGUMENT(1), /* An argument of this API is illegal */
    FAIL(0);            /* Failed to request */

    private int errorCode;

    private DeviceErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getCode() {
        return this.errorCode;
    }
}
