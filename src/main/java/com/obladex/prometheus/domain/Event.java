/*
 * Result object posted on the event bus, carrying a success flag and an integer error code;
 * subclasses add their own negative codes.
 */
package com.obladex.prometheus.domain;

public class Event {

    private boolean mSuccess;
    private int mErrorType;
    public static int ERROR_TYPE_NO_ERROR = 0;

    public Event(boolean success, int errorType) {
        mSuccess = success;
        mErrorType = errorType;
    }

    public int getErrorType() {
        return mErrorType;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
