/*
 * Integer steps 0 to 3 of a password reset: request, sent, retype and success.
 */
package com.obladex.prometheus.enums;

public class ResetPasswordStepOptions {
    public final static int RESET_PASSWORD_REQUEST = 0;
    public final static int RESET_PASSWORD_SENT = 1;
    public final static int RETYPE_PASSWORD = 2;
    public final static int RESET_PASSWORD_SUCCESS = 3;
    private ResetPasswordStepOptions() {}
}
