package com.lge.clip.api;

/**
 * Enumeration for ClipAgentBase.
 */
public enum ClipAgentBaseErrorCode {
    /**
     * invalid argument exception
     */
    ILLEGAL_ARGUMENT(1),

    /**
     * command execution fail
     */
    FAIL(0);

    /**
     * getCode returns this value: ILLEGAL_ARGUMENT is 1 and FAIL is 0.
     */
    private int errorCode;

    ClipAgentBaseErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode;
    }
}
