package com.obladex.ble.setting;

import android.content.Context;

import com.evlaria.ble.obfuscated.ContextProvider;

/**
 * SDK set-up: the context the SDK works in and the user its session logs belong to.
 */
public class SDKSetting {
    private static String sUserId;

    /**
     * Call before scanning. userId may be null while nobody is signed in.
     */
    public static void setUp(Context context, String userId) {
        ContextProvider.setContext(context);
        sUserId = userId;
    }

    public static String getUserId() {
        return sUserId;
    }

    /**
     * @throws IllegalStateException if setUp has not been given a context
     */
    public static void validateSettings() throws IllegalStateException {
        if (ContextProvider.getContext() == null) {
            throw new IllegalStateException("SDKSetting.setUp(Context, String) must be called first");
        }
    }
}
