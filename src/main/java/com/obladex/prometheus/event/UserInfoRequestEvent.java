/*
 * Reports the result of a user-info request: the UserInfoRequest object itself, a boolean result
 * and a message. These start as null, false and null until their setters are called.
 */
package com.obladex.prometheus.event;

import com.obladex.prometheus.request.UserInfoRequest;

public class UserInfoRequestEvent {
    private String msg;
    private UserInfoRequest request;
    private boolean result;

    public String getMsg() {
        return this.msg;
    }

    public UserInfoRequest getRequest() {
        return this.request;
    }

    public boolean isResult() {
        return this.result;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    public void setRequest(final UserInfoRequest request) {
        this.request = request;
    }

    public void setResult(final boolean result) {
        this.result = result;
    }
}
