// Stand-in for the Facebook Android SDK's FacebookSdk (sign-in service).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * The stand-in reads no app id and reaches no server, so there is nothing to set up.
     */
    public static void sdkInitialize(Context context) {
    }
}
