/*
 * Codes 0 to 2 for user joined, friend joined and friend request entries.
 */
package com.obladex.prometheus.enums;

public class JoinedTvTypes {

    public static int USER_JOINED_TYPE = 0;

    public final static int FRIEND_JOINED_TYPE = 1;

    public final static int FRIEND_REQUEST_TYPE = 2;
}
