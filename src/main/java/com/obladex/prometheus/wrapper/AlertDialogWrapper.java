package com.obladex.prometheus.wrapper;

import android.content.DialogInterface;
import android.view.View;

import com.obladex.prometheus.widgets.BoundedDialog;

/**
 * Holds a BoundedDialog built by ShineDialogBuilder around its dialog view and forwards the few
 * calls the screens make on it.
 */
public class AlertDialogWrapper {

    private BoundedDialog dialog;

    public AlertDialogWrapper(BoundedDialog dialog, View dialogView) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }
}
