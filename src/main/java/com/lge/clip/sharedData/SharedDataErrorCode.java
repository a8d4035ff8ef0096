/*
 * Maps each failure reason to the number that SharedDataVerticle passes to Message.fail as the
 * reply's failure code.
 */
package com.lge.clip.sharedData;

public enum SharedDataErrorCode
{
	/**
	 * Senders receive these numbers as the failure code of the ReplyException. FAIL is 0 and is
	 * the catch-all for any store error that is not classified more precisely.
	 */
	ILLEGAL_ARGUMENT(1),
	NO_DATA(2),
	UNSUPPORTED_OPERATION(3),
	FAIL(0);

    private int errorCode;

    SharedDataErrorCode(int errorCode)
	{
        this.errorCode = errorCode;
    }

	public int getCode()
	{
        return errorCode;
    }
}
