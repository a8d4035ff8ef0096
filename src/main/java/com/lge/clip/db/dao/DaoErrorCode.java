/*
 * Failure codes sent with Message.fail: FAIL is 0, ILLEGAL_ARGUMENT is 1.
 */
package com.lge.clip.db.dao;

public enum DaoErrorCode {
    ILLEGAL_ARGUMENT(1),
    FAIL(0);

    private int errorCode;

    private DaoErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getCode() {
        return this.errorCode;
    }
}
