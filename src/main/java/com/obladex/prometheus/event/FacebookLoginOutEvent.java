/*
 * Carries no data, so a receiver can act only on its type.
 */
package com.obladex.prometheus.event;

public class FacebookLoginOutEvent {
}
