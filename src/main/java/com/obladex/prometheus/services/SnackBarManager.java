/*
 * Keeps one app-wide record of the snackbar last shown and dismisses it before showing a new one;
 * the single instance is created when the class loads, and the record keeps the last snackbar
 * passed in.
 */
package com.obladex.prometheus.services;

import android.app.Activity;

import com.obladex.prometheus.widgets.Snackbar;

public class SnackBarManager {

    private static SnackBarManager INSTANCE = new SnackBarManager();

    private Snackbar currentSnackbar;

    private SnackBarManager() {
    }

    public static SnackBarManager getInstance() {
        return INSTANCE;
    }

    public Snackbar getCurrentSnackbar() {
        return currentSnackbar;
    }

    public void show(Snackbar snackbar, Activity activity) {
        if (currentSnackbar != null) {
            currentSnackbar.dismiss();
        }
        currentSnackbar = snackbar;
        currentSnackbar.show(activity);
    }

}
