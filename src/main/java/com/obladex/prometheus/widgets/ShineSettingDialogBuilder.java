/*
 * Builds the alert behind a setting dialog: a titled dialog whose custom view holds a vertical
 * radio group and whose only button is Cancel. The nested Builder gathers the title, radio titles,
 * selection, listener and tag, and build applies them to the radio group of a fresh instance.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;

import com.obladex.prometheus.R;

public class ShineSettingDialogBuilder extends ShineDialogBuilder {

    private ShineSettingVerticalRadioGroup radioGroup;

    private ShineSettingDialogBuilder(Context context, int tag, String[] radioTitles) {
        super(context, tag, radioTitles);

        setCustomView(R.layout.dialog_shine_setting, context);

        radioGroup = (ShineSettingVerticalRadioGroup) getDialogView().findViewById(R.id.dialog_shine_setting_radio_group);
    }

    public static class Builder {
        /**
         * Pass this to selectedIndex to leave every radio unchecked instead of selecting one; the
         * default selection is the first radio, index 0.
         */
        public static final int DESELECT_ALL_RADIOS_INDEX = -1;

        private Context context;
        private String[] radioTitles;
        private int selectedIndex = 0;
        private ShineSettingVerticalRadioGroup.OnChangedValueListener radioGroupDelegate;
        private int tag;
        private String title;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder radioTitles(String[] radioTitles) {
            this.radioTitles = radioTitles;
            return this;
        }

        public Builder selectedIndex(int index) {
            selectedIndex = index;
            return this;
        }

        public Builder delegate(ShineSettingVerticalRadioGroup.OnChangedValueListener delegate) {
            radioGroupDelegate = delegate;
            return this;
        }

        public ShineSettingDialogBuilder.Builder tag(int tag) {
            this.tag = tag;
            return this;
        }

        public ShineSettingDialogBuilder.Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * The string is resolved at once through the builder's context; whichever title call comes
         * last wins.
         */
        public ShineSettingDialogBuilder.Builder title(int resId) {
            title = context.getString(resId);
            return this;
        }

        public ShineSettingDialogBuilder build() {
            // The dialog itself always gets tag 0 and a single cancel button; the caller's tag is
            // set on the radio group instead.
            ShineSettingDialogBuilder builder = new ShineSettingDialogBuilder(context, 0, new String[]{context.getString(R.string.alert_cancel)});
            builder.setTitle(title);

            builder.radioGroup.setOnChangedValueListener(radioGroupDelegate);
            builder.radioGroup.setTag(tag);

            // The listener and tag are attached before the radios are created and selected.
            builder.radioGroup.initWithTitles(radioTitles);

            if (selectedIndex == DESELECT_ALL_RADIOS_INDEX) {
                builder.radioGroup.deselectAll();
            } else {
                builder.radioGroup.setSelectedIndex(selectedIndex, false);
            }

            return builder;
        }
    }
}
