/*
 * Fills a generic story card view with one night's sleep data. A new EvlariaXSleepCard built from
 * the data becomes the card's content. Title, start-end range, awake/light/restful figures with
 * dot icons, total, unit and triangle colour are then set on the card's child views, and the data
 * is stored as the card's tag. A lazily created single instance serves all callers and keeps no
 * per-card state.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.model.ui.SleepUIData;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.AbstractStoryCardView;
import com.obladex.prometheus.widgets.EvlariaXSleepCard;

public class SleepCardMaker {
    private static SleepCardMaker sDefaultInstance;

    private SleepCardMaker() {

    }

    /**
     * Creation and return happen under a lock on the class, so concurrent first calls share one
     * instance.
     */
    public static SleepCardMaker getDefault() {
        synchronized (SleepCardMaker.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new SleepCardMaker();
            }
            return sDefaultInstance;
        }
    }

    /**
     * Label order must match the values from wrapSleepCardNumberValues and the dot icons passed in
     * renderSleepCard: awake, light, then deep (restful).
     */
    private String[] getSleepCardUnits(Context mContext) {
        return new String[]{
                mContext.getString(R.string.awake),
                mContext.getString(R.string.light),
                mContext.getString(R.string.restful)
        };
    }

    /**
     * Puts the event button into its purple look with the white sleep icon and attaches a toggling
     * listener. The first click switches to a white button with a black icon and hides the toggle
     * layout and triangle. The second click restores the purple look and shows both again.
     */
    private void initialSleepButton(final AbstractStoryCardView cardView, final Context mContext) {
        cardView.getEventIv().setIsSetImageOffset(true);
        cardView.getEventIv().setImageResource(R.drawable.ic_sleep_white);
        cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.story_purple));
        cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.story_purple));
        cardView.getEventIv().setOnClickListener(new View.OnClickListener() {
            // Held per listener, so every call here starts a new cycle at the unclicked state.
            private boolean isClicked;

            @Override
            public void onClick(View v) {
                if (!isClicked) {
                    cardView.getEventIv().setImageResource(R.drawable.ic_story_sleep_black);
                    cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.white));
                    cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.white));
                    cardView.getToggleLinearLayout().setVisibility(View.GONE);
                    cardView.getTriangleIv().setVisibility(View.GONE);
                    isClicked = true;
                } else {
                    cardView.getEventIv().setImageResource(R.drawable.ic_sleep_white);
                    cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.story_purple));
                    cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.story_purple));
                    cardView.getToggleLinearLayout().setVisibility(View.VISIBLE);
                    cardView.getTriangleIv().setVisibility(View.VISIBLE);
                    isClicked = false;
                }

            }
        });
    }

    /**
     * Returns the preformatted minute strings from the data, in the same order as the labels.
     */
    private String[] wrapSleepCardNumberValues(SleepUIData mData) {
        return new String[]{
                mData.getAwakeMinsStr(),
                mData.getLightSleepMinsStr(),
                mData.getDeepSleepMinsStr()
        };
    }

    /**
     * The show, showDivider and showTriangle flags only pass through to the card's refresh call.
     */
    public void renderSleepCard(final Context mContext, final AbstractStoryCardView cardView, final SleepUIData mData,
                                boolean show, boolean showDivider, boolean showTriangle) {
        EvlariaXSleepCard sleepCard = new EvlariaXSleepCard(mContext);

        sleepCard.setValues(mData);

        cardView.refresh(R.color.misfitx_purple, true, sleepCard, showDivider, false, show, showTriangle, false);

        // A sleep ending after today's start time keeps the edit button, with a sleep background,
        // and shows the shadow. Any earlier sleep hides both. The first branch sets no visibility
        // on the edit button itself.
        if (mData.getEndTime() > PrometheusUtils.TODAY.startTime) {
            cardView.getEditButton().setBackgroundResource(R.drawable.raised_sleep_selector);
            cardView.getShadowLayout().setVisibility(View.VISIBLE);
        } else {
            cardView.getEditButton().setVisibility(View.GONE);
            cardView.getShadowLayout().setVisibility(View.GONE);
        }

        cardView.getTitleTv().setText(mContext.getString(R.string.sleep_card_title));
        // This resets the button to its purple look and gives it a listener with its own click
        // state, so the next click starts from the unclicked state.
        initialSleepButton(cardView, mContext);
        // Subtitle reads start and end strings joined by " - ".
        cardView.getSubTitleTv().setText(mData.getStartTimeStr() + " - " + mData.getEndTimeStr());
        cardView.getNumberView().setUnits(getSleepCardUnits(mContext), new int[]{
                R.drawable.ic_sleep_awake_dot,
                R.drawable.ic_sleep_light_dot,
                R.drawable.ic_sleep_deep_dot
        });
        cardView.getNumberView().setValues(wrapSleepCardNumberValues(mData), false);
        // The total minutes string goes in the top-right main text, with the hours string as its
        // sub text.
        cardView.getTopRightMainTv().setText(mData.getTotalMinsStr());
        cardView.getTopRightSubTv().setText(mContext.getString(R.string.hours));
        cardView.getTriangleIv().setColor(mContext.getResources().getColor(R.color.misfitx_purple));
        cardView.setTag(mData);
    }

}
