/*
 * Checked exception thrown when unsubscribing finds no per-user push channel.
 */
package com.obladex.prometheus.pushnotification;

public class SubscribeNullChannelException extends Exception {
    private static final long serialVersionUID = 1L;
}
