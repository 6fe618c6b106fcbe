// Stand-in for the Facebook Android SDK's FacebookException (sign-in service).
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
