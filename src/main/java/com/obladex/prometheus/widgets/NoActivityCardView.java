/*
 * Builds a card shown when there is no activity, created through its Builder. build creates the
 * card and initializes it with a fixed title, the activity accent colour and the no-activity main
 * layout. It then sets the message text, whose wording DeviceManager adapts to the current device,
 * and gives the card a null delegate along with the builder's tag. Footer and expandable layout
 * ids passed to the builder are ignored, so the card has only its main view.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.services.DeviceManager;

public class NoActivityCardView extends AbstractCardView
{
    /*------------------------------------------------------------------------------------------*/
    /* Public Constructors
    /*------------------------------------------------------------------------------------------*/
    public NoActivityCardView(Context context)
    {
        super(context);
    }

    /*------------------------------------------------------------------------------------------*/
    /* Implemented Spec: AbstractCardView
    /*------------------------------------------------------------------------------------------*/
    protected void setupViews(Context context)
    {
        // setup text
        TextView messageTv = (TextView) findViewById(R.id.card_no_activity_message_tv);
        // The base message string goes through DeviceManager, and the device-specific result is
        // what gets shown.
        String content = DeviceManager.getDefault().getContentAccordingToDevice(
                context.getString(R.string.card_no_activity_message));
        messageTv.setText(content);
    }

    protected void initView()
    {

    }

    /*------------------------------------------------------------------------------------------*/
    /* Builder
    /*------------------------------------------------------------------------------------------*/
    public static class Builder extends AbstractCardView.Builder
    {
        protected int tintColor;

        /*--------------------------------------------------------------------------------------*/
        /* Public Constructors
        /*--------------------------------------------------------------------------------------*/
        public Builder(Context context)
        {
            super(context);
        }

        /*--------------------------------------------------------------------------------------*/
        /* Builder: AbstractCardView
        /*--------------------------------------------------------------------------------------*/
        protected AbstractCardView newInstance()
        {
            return new NoActivityCardView(context);
        }

        public Builder tintColor(int tintColor)
        {
            this.tintColor = tintColor;
            return this;
        }

        /**
         * Returns the builder without storing the id, so a footer layout id given by a caller has
         * no effect on this card.
         */
        @Override
        public AbstractCardView.Builder idFooterLayout(int idFooterLayout)
        {
            return this;
        }

        /**
         * Same as the footer override: the expandable layout id is dropped and the builder is
         * returned unchanged.
         */
        @Override
        public AbstractCardView.Builder idExpandableLayout(int idExpandableLayout)
        {
            return this;
        }

        /**
         * title and idMainLayout are overwritten here whatever was set on them earlier, and the
         * tint always comes from the activity accent colour resource. setupViews runs after
         * card.init has received the main layout id and is reached through a cast, because
         * newInstance is declared to return AbstractCardView.
         */
        public AbstractCardView build()
        {
            AbstractCardView card = this.newInstance();

            int tintColor = context.getResources().getColor(R.color.activity_accent_color);

            title = context.getString(R.string.no_activity);
            idMainLayout = R.layout.card_no_activity_main_view;
            card.init(title, tintColor, idMainLayout, 0);

            ((NoActivityCardView) card).setupViews(context);
            // The card gets no delegate, only the tag carried by the builder.
            card.setDelegate(null, tag);

            return card;
        }
    }
}
