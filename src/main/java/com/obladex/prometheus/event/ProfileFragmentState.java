/*
 * Holds three integer profile states, numbered 0 to 2, as static fields.
 */
package com.obladex.prometheus.event;

public class ProfileFragmentState {
    public static final int PROFILE_WITH_NO_AVATAR = 1;
    public static int PROFILE_WITH_NO_HANDLE = 0;
    public static final int PROFILE_WITH_FULL = 2;
}
