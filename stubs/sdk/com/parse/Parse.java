// Stand-in for the Parse SDK's Parse (push-notification service).
package com.parse;

import android.content.Context;

public final class Parse {

    private Parse() {
    }

    /**
     * The stand-in reaches no server, so there is nothing to set up and the keys are not used.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
