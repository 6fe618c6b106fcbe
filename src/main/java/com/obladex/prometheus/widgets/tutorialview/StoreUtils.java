package com.obladex.prometheus.widgets.tutorialview;

import android.content.Context;
import android.content.SharedPreferences;

import com.obladex.prometheus.utils.SharedPreferencesUtils;

/**
 * Remembers which one-time tutorials have been shown, by id. Kept in the "tutorial_viewed"
 * preferences, which are cleared when the user signs out.
 */
public class StoreUtils {

    private static final String KEY_PREFIX = "displayed_";

    private final SharedPreferences preferences;

    public StoreUtils(Context context) {
        preferences = context.getSharedPreferences(SharedPreferencesUtils.SharedPrefCategory.TUTORIAL_VIEWED,
                Context.MODE_PRIVATE);
    }

    public boolean hasShown(int id) {
        return preferences.getBoolean(KEY_PREFIX + id, false);
    }

    public void storeShownId(int id) {
        preferences.edit().putBoolean(KEY_PREFIX + id, true).apply();
    }
}
