/*
 * Shows a label and an image inside an inflated layout and flips an on/off state when the inner
 * layout is clicked. A click toggles first and then tells the listener: onStateChanged with the
 * new state when togglable, or onClick when not. refreshToggleViews updates the text and the image
 * rotation only while togglable, using the pair stored by setToggleText(on, off).
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

/**
 * custom toggle immediately add to bottom of card view. click it to show
 * more or show less.<br/>
 * the text changes with the state, while the image doesn't, only rotates.<br/>
 * set a {@link ToggleEventListener} to be notified of clicks and state
 * changes.
 * 
 */
public class CardToggle extends RelativeLayout {
    public interface ToggleEventListener {
        void onClick();

        void onStateChanged(boolean isToggleOn);
    };

    /**
     * Image rotation in degrees; the on state turns the image upside down.
     */
    private static final float ANGLE_OFF = 0f;

    private static final float ANGLE_ON = 180f;

    private TextView toggleText;

    private ImageView toggleImage;

    private RelativeLayout layoutView;

    private ToggleEventListener delegate;

    /**
     * Starts on, but the views do not show it until setToggleState or toggle runs.
     */
    private boolean isToggleStateOn = true;

    private boolean togglable = true;

    /**
     * Null until the two-argument setToggleText is called.
     */
    private String stringOn, stringOff;

    /**
     * Every constructor inflates the layout and wires the click.
     */
    public CardToggle(Context context) {
        super(context);
        init(context, null);
        // setupEvent uses layoutView, so init must run first.
        setupEvent();
    }

    public CardToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        setupEvent();
    }

    public CardToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        setupEvent();
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children directly to this view, so the id lookups below find them.
        inflater.inflate(R.layout.card_generic_toggle_layout, this, true);
        layoutView = (RelativeLayout) findViewById(R.id.card_generic_show_more);
        toggleImage = (ImageView) findViewById(R.id.card_generi_toggle_image);
        toggleText = (TextView) findViewById(R.id.card_generic_toggle_tv);

    }

    private void refreshToggleViews() {
        if (!togglable) {
            return;
        }
        if (!isToggleStateOn) {
            toggleText.setText(stringOff);
            toggleImage.setRotation(ANGLE_OFF);
        } else {
            toggleText.setText(stringOn);
            toggleImage.setRotation(ANGLE_ON);
        }
    }

    private void setupEvent() {
        // The toggle runs before the listener so that onStateChanged receives the new state. When
        // not togglable, the internal state still flips even though the views stay unchanged.
        layoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
                if (delegate != null) {
                    if (!togglable) {
                        delegate.onClick();
                        return;
                    }
                    delegate.onStateChanged(isToggleStateOn);
                }
                
            }
        });
    }

    public String getToggleText() {
        return toggleText.getText().toString();
    }

    public boolean isTogglable() {
        return togglable;
    }

    public boolean isToggleOn() {
        return isToggleStateOn;
    }

    public void setListener(ToggleEventListener listener) {
        // A null listener is ignored, and any previous listener stays in place.
        if (listener == null || !(listener instanceof ToggleEventListener)) {
            return;
        }
        delegate = listener;
    }

    public void setTintColor(int color) {
        toggleText.setTextColor(color);
    }

    public void setTogglable(boolean togglable) {
        // Does not refresh the views; a later setToggleState shows the change.
        this.togglable = togglable;
    }

    public void setToggleImageId(int imageId) {
        toggleImage.setImageResource(imageId);
    }

    public void setToggleState(boolean state) {
        isToggleStateOn = state;
        refreshToggleViews();
    }

    public void setToggleText(String text) {
        // While togglable, the next state refresh replaces this text with stringOn or stringOff.
        toggleText.setText(text);
    }

    public void setToggleText(String textOn, String textOff) {
        // Only stores the pair; call setToggleState to display it.
        stringOn = textOn;
        stringOff = textOff;
    }

    public void toggle() {
        setToggleState(!isToggleStateOn);
    }
}
