// Stand-in for the EZVIZ camera cloud client: an error answered by the cloud, with its code.
package com.videogo.exception;

public class BaseException extends Exception {

    private final int mErrorCode;

    public BaseException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
