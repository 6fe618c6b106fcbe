// Stand-in for the Facebook Android SDK's CallbackManager (sign-in service).
package com.facebook;

import android.content.Intent;

/**
 * The stand-in's login page answers the registered callback itself and starts no activity, so no
 * activity result is ever its own: onActivityResult takes none.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
