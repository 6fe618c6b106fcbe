/*
 * A dialog without a title that offers two device choices. Tapping either closes the dialog and
 * reports the choice to an optional listener as a device type number. The choice views exist only
 * after onCreate sets the content view, so setupViews and setupEvents run there, in that order.
 */
package com.obladex.prometheus.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.obladex.prometheus.R;

public class AddDevicesDialog extends Dialog implements View.OnClickListener {
    private LinearLayout choiceShine;

    private LinearLayout choiceFlash;

    private OnChooseDeviceListener listener;

    public AddDevicesDialog(Context context) {
        super(context, R.style.AddDeviceDialogTheme);
    }

    private void setupEvents() {
        choiceFlash.setOnClickListener(this);
        choiceShine.setOnClickListener(this);
    }

    private void setupViews() {
        choiceShine = (LinearLayout) findViewById(R.id.device_choice_shine);
        choiceFlash = (LinearLayout) findViewById(R.id.device_choice_flash);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the listener check, so a tap closes the dialog even when no listener is
        // set.
        dismiss();
        if (null == listener) {
            return;
        }
        switch (v.getId()) {
        // Each choice view id maps to a fixed number passed to the listener; any other id reports
        // nothing.
        case R.id.device_choice_shine:
            listener.onChooseDevice(1);
            break;
        case R.id.device_choice_flash:
            listener.onChooseDevice(3);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        setContentView(R.layout.add_device_choices);
        setupViews();
        setupEvents();
    }

    public void setChooseDeviceListener(OnChooseDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Callback that receives the number mapped from the tapped choice.
     */
    public static interface OnChooseDeviceListener {
        public void onChooseDevice(int deviceType);
    }
}
