/*
 * Turns a row layout into an on/off setting with a title, an optional summary and a compound
 * button. The constructors call init and then setupEvents, and init is empty here. The row must
 * therefore already hold compound_relative_layout when setupEvents looks it up, and the other
 * views are only bound once setupViews runs. Tapping the row flips the button and reports the new
 * state to the single registered listener, while setChecked changes the button silently.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ShineSettingToggleView extends LinearLayout {
    protected CompoundButton compoundView;
    protected TextView titleTv;
    protected TextView summaryTv;
    protected RelativeLayout compoundLayout;
    protected OnCheckedToggleViewChangeListener listener;

    public interface OnCheckedToggleViewChangeListener {
        void onCheckedChange(ShineSettingToggleView button, boolean isChecked);
    }

    public ShineSettingToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        setupEvents();
    }

    /**
     * Runs init and setupEvents, like the other constructors, so every toggle gets the click
     * handler.
     */
    public ShineSettingToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        setupEvents();
    }

    public ShineSettingToggleView(Context context) {
        super(context);
        init(context, null);
        setupEvents();
    }

    /**
     * Reports false when no button has been bound, rather than throwing.
     */
    public boolean isChecked() {
        boolean isChecked = false;

        if (null != this.compoundView) {
            isChecked = this.compoundView.isChecked();
        }

        return isChecked;
    }

    /**
     * Does nothing before setupViews has bound the button, and it never calls the listener, so
     * code can set the state without triggering a change event.
     */
    public void setChecked(boolean isChecked) {
        if (null != this.compoundView) {
            this.compoundView.setChecked(isChecked);
        }
    }

    /**
     * Only the clickable row is enabled or disabled. super.setEnabled is not called, so
     * isEnabled() on this view keeps its previous value.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.compoundLayout.setEnabled(enabled);
    }

    public void setOnCheckedToggleViewChangeListener(final OnCheckedToggleViewChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Empty, yet every constructor calls it before setupEvents, so setupEvents finds
     * compound_relative_layout only if this method has been overridden to inflate a layout that
     * contains it.
     */
    public void init(Context context, AttributeSet attrs) {
    }

    protected void setupEvents() {
        compoundLayout = (RelativeLayout) this.findViewById(R.id.compound_relative_layout);
        this.compoundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads compoundView without a null check, so setupViews must have run before the
                // first tap. For example, if the button is unchecked, it becomes checked and the
                // listener receives true.
                boolean isChecked = compoundView.isChecked();
                compoundView.setChecked(!isChecked);
                postChangedEvent(!isChecked);
            }
        });
    }

    /**
     * The only path to the listener; a null listener simply drops the event.
     */
    protected void postChangedEvent(boolean isChecked) {
        if (null != this.listener) {
            this.listener.onCheckedChange(this, isChecked);
        }
    }

    /**
     * Must run after the layout holding these ids has been inflated; otherwise the lookups return
     * null and the setText calls below throw.
     */
    protected void setupViews(TypedArray a) {
        this.compoundView = (CompoundButton) this.findViewById(R.id.setting_toggle);
        this.titleTv = (TextView) this.findViewById(R.id.setting_toggle_title_tv);
        this.summaryTv = (TextView) this.findViewById(R.id.setting_toggle_summary_tv);

        // Both flags default to true, so a row shows its summary and its button unless told
        // otherwise.
        String title = a.getString(R.styleable.SettingToggle_settingTitle);
        // getString yields null for an attribute that is not set, which leaves the text view
        // empty.
        String summary = a.getString(R.styleable.SettingToggle_settingSummary);
        this.titleTv.setText(title);
        this.summaryTv.setText(summary);

        boolean isShowSummary = a.getBoolean(R.styleable.SettingToggle_showSummary, true);
        boolean isShowCompound = a.getBoolean(R.styleable.SettingToggle_showCompoundButton, true);

        enabledSummaryView(isShowSummary);

        if (!isShowCompound) {
            compoundView.setVisibility(View.GONE);
        }
    }

    public void enabledSummaryView(boolean enabled) {
        if (!enabled) {
            this.summaryTv.setVisibility(View.GONE);
        } else {
            this.summaryTv.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(String text) {
        if (null != this.titleTv) {
            this.titleTv.setText(text);
        }
    }

    public void setSummaryText(String text) {
        if (null != this.summaryTv) {
            this.summaryTv.setText(text);
        }
    }
}
