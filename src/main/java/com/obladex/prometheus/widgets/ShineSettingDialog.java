/*
 * Shows a radio-list setting dialog built by ShineSettingDialogBuilder and registers itself as the
 * builder's click delegate so that any button click closes it. Radio value changes go to the
 * listener passed in, not to this class. show and dismiss do nothing when
 * DialogUtils.shouldShowAlert rejects the stored context.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.widget.TextView;

import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

public class ShineSettingDialog implements ShineDialogBuilder.OnClickOnShineDialog {
    protected Context context;
    protected AlertDialogWrapper alertDialog;

    public ShineSettingDialog(Context context, String title, String[] radioTitles, ShineSettingVerticalRadioGroup.OnChangedValueListener delegate, int tag, int selectedIndex) {
        init(context, title, radioTitles, delegate, tag, selectedIndex);
    }

    public void init(Context context, String title, String[] radioTitles, ShineSettingVerticalRadioGroup.OnChangedValueListener delegate, int tag, int selectedIndex) {
        ShineSettingDialogBuilder.Builder builder = new ShineSettingDialogBuilder.Builder(context)
                .delegate(delegate)
                .radioTitles(radioTitles)
                .title(title)
                .tag(tag)
                .selectedIndex(selectedIndex);

        ShineDialogBuilder dialog = builder.build();
        dialog.setDelegate(this);
        alertDialog = dialog.createWrapper();
        // Stored only after the wrapper exists; show and dismiss read it to decide whether to act.
        this.context = context;
    }

    public void show() {
        if (DialogUtils.shouldShowAlert(context)) {
            alertDialog.show();
        }
    }

    public void dismiss(){
        if (DialogUtils.shouldShowAlert(context)) {
            alertDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    /**
     * The index and tag are ignored, so every button closes the dialog.
     */
    @Override
    public void onClick(TextView v, int index, int tag) {
        dismiss();
    }
}
