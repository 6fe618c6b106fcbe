/*
 * Reports the outcome of a profile request as a request type, a success flag and a message. The
 * type is meant to be CREATE 1, UPDATE 2 or QUERY 3. An unset type reads 0, the success flag
 * starts false and the message starts null.
 */
package com.obladex.prometheus.event;

public class ProfileRequestEvent {
    public static final int CREATE = 1;
    public static final int QUERY = 3;
    public static final int UPDATE = 2;
    private String message;
    private int requestType;
    private boolean success;

    public String getMessage() {
        return this.message;
    }

    public int getRequestType() {
        return this.requestType;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setRequestType(final int requestType) {
        this.requestType = requestType;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }
}
