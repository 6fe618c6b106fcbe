package com.obladex.prometheus.enums;

/**
 * Base of the HTTP status holders; SocialHTTPStatus adds the social codes.
 */
public class HTTPStatus {
}
