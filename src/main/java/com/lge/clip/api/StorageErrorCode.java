/*
 * Numeric codes that Storage puts into ReplyException failures; ILLEGAL_ARGUMENT (1) signals there
 * is no stored data to restore.
 */
package com.lge.clip.api;

public enum StorageErrorCode {
    ILLEGAL_ARGUMENT        (1),
    FAIL                    (0),
    
    ;

    private int errorCode;
    StorageErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode;
    }
}
