/*
 * Lazily created singleton that styles a story card for a day with no activity. It refreshes the
 * card with the red colour resource, hides the title, numbers, toggle and triangle, shows the
 * no-story text and full line, and gives the event icon a running image with grey colours.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.model.ui.ActivityUIData;
import com.obladex.prometheus.widgets.AbstractStoryCardView;

public class NoStoryCardMaker {
    static private NoStoryCardMaker sDefaultInstance = null;
    private boolean isClicked;

    private NoStoryCardMaker() {
    }

    /**
     * Creation happens under the class lock, so two first calls cannot each create an instance.
     */
    static public NoStoryCardMaker getDefault() {
        synchronized (NoStoryCardMaker.class) {
            if (null == sDefaultInstance) {
                sDefaultInstance = new NoStoryCardMaker();
            }
        }
        return sDefaultInstance;
    }


    /**
     * context resolves the icon's colour resources; isToday is passed through to card.refresh.
     */
    public void renderNoActivityCard(Context context, final AbstractStoryCardView card,
                                     ActivityUIData activityUIData, boolean isToday) {
        // A colour resource id, not a colour value; refresh receives the id.
        int mainBackGroudColor = R.color.misfitx_red;
        card.refresh(mainBackGroudColor, true, null, true, false, true, isToday, false);
        card.getToggleLinearLayout().setVisibility(View.GONE);

        card.getTitleTv().setVisibility(View.GONE);
        card.getSubTitleTv().setVisibility(View.GONE);

        card.getEditButton().setBackgroundResource(R.drawable.raised_selector);


        card.getNumberView().setVisibility(View.GONE);
        card.getNumberView().setVisibility(View.GONE);
        card.getTopRightMainTv().setVisibility(View.GONE);
        card.getTopRightSubTv().setVisibility(View.GONE);
        card.getTriangleIv().setVisibility(View.GONE);
        card.getNoStoryTv().setVisibility(View.VISIBLE);

        card.getHalfLine().setVisibility(View.GONE);
        // The full-width line is shown and the half line hidden.
        card.getTotalLine().setVisibility(View.VISIBLE);

        card.getEventIv().setImageResource(R.drawable.ic_activity_running_white);
        // Shadow, button and pressed colours are resolved from resources through context and
        // passed as colour values.
        card.getEventIv().setShadowColor(context.getResources().getColor(R.color.evlaria_background_grey));
        card.getEventIv().setButtonColor(context.getResources().getColor(R.color.light_grey));

        card.getEventIv().setButtonColorPressed(context.getResources().getColor(R.color.light_grey));

    }
}
