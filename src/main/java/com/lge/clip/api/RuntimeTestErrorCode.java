/*
 * Error codes for runtime tests, each exposing an integer through getCode: ILLEGAL_ARGUMENT is 1
 * and FAIL is 0.
 */
package com.lge.clip.api;

public enum  RuntimeTestErrorCode {

    ILLEGAL_ARGUMENT (1),
    FAIL (0);

    private int errorCode;

    RuntimeTestErrorCode(int errorCode){
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode;
    }
}
