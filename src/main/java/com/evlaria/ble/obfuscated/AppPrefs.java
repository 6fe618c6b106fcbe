/*
 * Opens a private SharedPreferences file by name using the ContextProvider context, and returns
 * null when no context is set.
 */
package com.evlaria.ble.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    public static SharedPreferences getPreferences(String name) {
        Context context = ContextProvider.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

}
