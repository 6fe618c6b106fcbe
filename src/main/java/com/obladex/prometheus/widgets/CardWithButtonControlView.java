/*
 * Builds a card whose body holds a caller-chosen layout in a center frame beside a two-button
 * control, set up through a Builder. newInstance supplies the view, and customInitialize fixes the
 * main layout to the button-control template, passes title and tint to init, calls
 * initButtonControl, and then fills an optional content TextView. The Builder ignores expandable
 * and footer layout ids. Button clicks reach the card's delegate with the card's tag, the left
 * button as negative and any other button as positive.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class CardWithButtonControlView extends AbstractCardView {

    public static class Builder extends AbstractCardView.Builder {
        protected String contentMessage;
        
        /**
         * 0 means there is no content view, and customInitialize then skips the message.
         */
        protected int contentTextViewId = 0;

        /**
         * Stays 0 unless tintColor is called.
         */
        protected int tintColor;

        protected int centerViewLayoutId;

        protected String leftButtonTitle;

        protected String rightButtonTitle;

        public Builder(final Context context) {
            super(context);
        }

        public Builder centerViewLayoutId(int centerViewLayoutId) {
            this.centerViewLayoutId = centerViewLayoutId;
            return this;
        }

        public Builder contentMessage(String contentMessage) {
            this.contentMessage = contentMessage;
            return this;
        }
        
        public Builder contentTextViewId(int contentTextViewId) {
            this.contentTextViewId = contentTextViewId;
            return this;
        }

        @Override
        protected void customInitialize(AbstractCardView cardView) {
            // Overrides any main layout id set earlier on the builder.
            idMainLayout = R.layout.card_with_button_control_template;
            cardView.init(title, tintColor, idMainLayout, 0);

            CardWithButtonControlView c = (CardWithButtonControlView) cardView;

            // Button titles are passed as given, and are null if never set.
            c.initButtonControl(tintColor, leftButtonTitle, rightButtonTitle, centerViewLayoutId);
            
            if (contentTextViewId != 0) {
                TextView contentMessageView = (TextView) cardView
                        .findViewById(contentTextViewId);
                // An id that is not found in the card is skipped without error.
                if (contentMessageView != null) {
                    contentMessageView.setText(contentMessage);
                }
            }
        }

        @Override
        public AbstractCardView.Builder idExpandableLayout(int idExpandableLayout) {
            // Ignores the argument and returns this builder, so no expandable layout id is
            // recorded.
            return this;
        }
        
        @Override
        public AbstractCardView.Builder idFooterLayout(int idFooterLayout) {
            // Ignores the argument in the same way, so no footer layout id is recorded.
            return this;
        }

        public Builder leftButtonTitle(String leftButtonTitle) {
            this.leftButtonTitle = leftButtonTitle;
            return this;
        }

        @Override
        protected AbstractCardView newInstance() {
            return new CardWithButtonControlView(context);
        }

        public Builder rightButtonTitle(String rightButtonTitle) {
            this.rightButtonTitle = rightButtonTitle;
            return this;
        }

        public Builder tintColor(int tintColor) {
            this.tintColor = tintColor;
            return this;
        }

    }

    /**
     * Set in initButtonControl and null before that.
     */
    CardButtonControl buttonControl;

    public CardWithButtonControlView(Context context) {
        super(context);
    }

    public void initButtonControl(int tintColor, String leftButtonTitle, String rightButtonTitle,
            int centerView) {
        FrameLayout container = (FrameLayout) findViewById(R.id.card_with_button_control_center_layout);
        // Inflated without a parent, so its root layout attributes are not applied and the frame's
        // default parameters are used when it is added.
        View child = View.inflate(getContext(), centerView, null);
        container.addView(child);

        buttonControl = (CardButtonControl) findViewById(R.id.card_custom_button_control);
        buttonControl.setLeftButtonTitle(leftButtonTitle);
        buttonControl.setRightButtonTitle(rightButtonTitle);
        buttonControl.setTintColor(tintColor);
        buttonControl.setDelegate(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // Any click not from the left button id is reported as positive.
                    if (v.getId() == R.id.card_left_button) {
                        delegate.onClickOnNegativeButton(tag);
                    } else {
                        delegate.onClickOnPositiveButton(tag);
                    }
                }

            }
        });
    }
}
