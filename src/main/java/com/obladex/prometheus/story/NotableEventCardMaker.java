/*
 * Fills NotableEventCardView cards from UI data models through one lazily created shared instance.
 * Notable-event cards take their background and icon from the timeline type and their title and
 * body from the event type. Any type that is not matched leaves a zero resource id or an empty
 * string. Timezone-change cards pass the model's avatar URL, title, message and time straight
 * through on a grey background.
 */
package com.obladex.prometheus.story;

import android.content.Context;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.enums.EventType;
import com.obladex.prometheus.story.enums.TimelineType;
import com.obladex.prometheus.story.model.ui.NotableEventUIData;
import com.obladex.prometheus.story.model.ui.TimezoneChangeUIData;
import com.obladex.prometheus.widgets.NotableEventCardView;

public class NotableEventCardMaker {

    private static NotableEventCardMaker sDefaultInstance;

    private NotableEventCardMaker() {
    }

    public static NotableEventCardMaker getDefault() {
        // The class lock makes concurrent first calls create just one instance.
        synchronized (NotableEventCardMaker.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new NotableEventCardMaker();
            }
            return sDefaultInstance;
        }
    }

    public void renderNotableEventCard(final Context context, final NotableEventCardView view, NotableEventUIData uiData) {
        // Zero stays the id unless the type is NOTABLE_EVENT, so other timeline types reach
        // setData with no background or icon.
        int bkgId = 0;
        int iconId = 0;

        final int type = uiData.getType();
        if (type == TimelineType.NOTABLE_EVENT) {
            bkgId = R.color.event_card_light_red;
            iconId = R.drawable.ic_activity_goal_met;
        }

        String title = "";
        String content = "";
        final int event = uiData.getEventType();
        if (event == EventType.HIT_GOAL) {
            title = context.getString(R.string.goal_met);
            content = context.getString(R.string.hit_goal_activity);
        }

        view.getIcon().setFullFill(false);
        view.getIcon().setIsSetImageOffset(false);
        view.setData(bkgId, iconId, title, content, uiData.getTime());
    }

    public void renderTimezoneChangeCard(final NotableEventCardView view, TimezoneChangeUIData uiData) {
        view.setData(R.color.story_grey, uiData.getAvatarUrl(), uiData.getTitle(), uiData.getMessage(), uiData.getTime());
    }

}
