package com.obladex.prometheus.wrapper;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Support DialogFragment whose subclasses build their content into customView in onCreateDialog.
 */
public class DialogFragmentWrapper extends DialogFragment {

    protected View customView;

    /**
     * True while the fragment is added and its dialog is on screen.
     */
    public boolean isShowing() {
        Dialog dialog = getDialog();
        return isAdded() && dialog != null && dialog.isShowing();
    }

    protected int getColor(int resId) {
        return getResources().getColor(resId);
    }
}
