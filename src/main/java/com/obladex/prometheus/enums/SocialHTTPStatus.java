/*
 * Adds social error codes 301 to 307, one for each refused social request, to the status codes
 * inherited from HTTPStatus.
 */
package com.obladex.prometheus.enums;

public class SocialHTTPStatus extends HTTPStatus {

    public static int ERR_USER_NOT_EXISTED = 301;

    public static int ERR_ALREADY_REQUESTED = 302;

    public static int ERR_ALREADY_FRIENDED = 303;

    public static int ERR_CANNOT_REQUEST_YOURSELF = 304;

    public static int ERR_FRIEND_REQUEST_NOT_EXISTED = 305;

    public static int ERR_NOT_FRIENDED_YET = 306;
    
    public static int ERR_USER_NOT_JOINED_SOCIAL = 307;
}
