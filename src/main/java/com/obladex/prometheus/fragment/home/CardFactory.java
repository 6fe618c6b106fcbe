/*
 * Builds configured card views from Android resources. Each static method reads strings and colors
 * from the given Context, chains options onto the matching widget's Builder, and casts the result
 * of build() to the concrete card class. newCardView turns a CardTypeOptions code into a call to
 * one of these methods. History and profile cards are tagged with a number the caller supplies
 * instead of a card-type constant. Every method that reads resources first rejects a null context
 * with IllegalArgumentException.
 */
package com.obladex.prometheus.fragment.home;

import android.content.Context;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.CardTypeOptions;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.widgets.AbstractCardView;
import com.obladex.prometheus.widgets.ActivityCardView;
import com.obladex.prometheus.widgets.CardWithButtonControlView;
import com.obladex.prometheus.widgets.FoodCardView;
import com.obladex.prometheus.widgets.NoActivityCardView;
import com.obladex.prometheus.widgets.ProfileCardView;
import com.obladex.prometheus.widgets.SleepCardView;
import com.obladex.prometheus.widgets.TaggedActivitiesCardView;

public class CardFactory {
    private static final String ILLEGAL_EXCEPTION_MSG = "Don't allow create card view while context == nil";

    /**
     * Returns whether uid equals the id from User.getCurrentUserID(). Because equals is called on
     * the current id, a null uid gives false, while a null current id would throw
     * NullPointerException.
     */
    private static boolean judgeUid(String uid) {
        String currentUserID = User.getCurrentUserID();
        if (currentUserID.equals(uid)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the activity card. It opens expanded, switches between the show_more and show_less
     * labels with the activity fold icon, uses separate main and expandable layouts in the
     * activity accent tint, and is tagged ACTIVITY.
     */
    public static ActivityCardView newActivityCardView(Context context, AbstractCardView.AbstractCardDelegate delegate) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String normalStateText = context.getString(R.string.show_more);
        String expandedStateText = context.getString(R.string.show_less);
        String title = context.getString(R.string.home_title_activity);
        int tintColor = context.getResources().getColor(R.color.activity_accent_color);
        return (ActivityCardView) new ActivityCardView.Builder(context).expanded(true).toggleImageId(R.drawable.shine_btn_cardfold_activity).normalStateText(normalStateText).expandedStateText(expandedStateText).tintColor(tintColor).idMainLayout(R.layout.card_activity_main_view).idExpandableLayout(R.layout.card_activity_expandable_view).title(title).delegate(delegate).tag(CardTypeOptions.ACTIVITY).build();
    }

    /**
     * Maps a card type to its builder, and each builder tags its card with the same number. Type
     * 8 and any unknown value produce the sleep-tracking card. A null context
     * throws from every branch except type 5.
     */
    public static AbstractCardView newCardView(Context context, AbstractCardView.AbstractCardDelegate delegate, int cardType) {
        // The checks run top to bottom and the first equal constant wins. Context and delegate
        // pass on unchecked, so each builder method handles a null itself.
        if (cardType == CardTypeOptions.COMPATIABLE_WARNING) {
            return newCompatWarningCard(context, delegate);
        }
        if (cardType == CardTypeOptions.TAGGED_ACTIVITY) {
            return newTaggedActivityCardView(context, delegate);
        }
        if (cardType == CardTypeOptions.OTA_AVAILABLE) {
            return newOTAAvailableCard(context, delegate);
        }
        if (cardType == CardTypeOptions.ACTIVITY) {
            return newActivityCardView(context, delegate);
        }
        // The NO_ACTIVITY and FOOD cards are built from the context alone, so the delegate goes
        // unused for them.
        if (cardType == CardTypeOptions.NO_ACTIVITY) {
            return newNoActivityCard(context);
        }
        if (cardType == CardTypeOptions.FOOD) {
            return newFoodCardView(context);
        }
        if (cardType == CardTypeOptions.SLEEP) {
            return newSleepCardView(context, delegate);
        }
        // Every code not matched above lands here, and this card is always tagged
        // ENABLE_SLEEP_TRACKING. For an unmatched input, the tag on the returned card therefore
        // differs from the code that was passed in.
        return newEnableSleepTrackingCard(context, delegate);
    }

    /**
     * Builds a compatibility warning card on the ActivityCardView builder. Both labels read
     * dismiss and the icon is the close image. Unlike the activity card, it sets expandable(true)
     * rather than expanded(true) and gives only a main layout.
     */
    public static ActivityCardView newCompatWarningCard(Context context, AbstractCardView.AbstractCardDelegate delegate) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String dismiss = context.getString(R.string.dismiss);
        int tintColor = context.getResources().getColor(R.color.activity_accent_color);
        String title = context.getString(R.string.hello_there_uppercase);
        return (ActivityCardView) new ActivityCardView.Builder(context).toggleImageId(R.drawable.shine_btn_closecard_activity).normalStateText(dismiss).expandedStateText(dismiss).expandable(true).tintColor(tintColor).idMainLayout(R.layout.card_compatible_warning_center_layout).title(title).delegate(delegate).tag(CardTypeOptions.COMPATIABLE_WARNING).build();
    }

    /**
     * Builds a two-button card, with not_right_now on the left and enable_sleep_tracking on the
     * right, in the sleep accent tint. Its message is filled in after build(), whereas
     * newOTAAvailableCard hands its text to the builder.
     */
    public static CardWithButtonControlView newEnableSleepTrackingCard(Context context, AbstractCardView.AbstractCardDelegate delegate) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String title = context.getString(R.string.sleep_tracking);
        String leftButtonTitle = context.getString(R.string.not_right_now);
        String rightButtonTitle = context.getString(R.string.enable_sleep_tracking);
        int tintColor = context.getResources().getColor(R.color.sleep_accent_color);
        CardWithButtonControlView card = (CardWithButtonControlView) new CardWithButtonControlView.Builder(context).tintColor(tintColor).leftButtonTitle(leftButtonTitle).rightButtonTitle(rightButtonTitle).centerViewLayoutId(R.layout.card_enable_sleep_tracking_center_layout).title(title).delegate(delegate).tag(CardTypeOptions.ENABLE_SLEEP_TRACKING).build();
        ((TextView) card.findViewById(R.id.card_enable_sleep_message_tv)).setText(DeviceManager.getDefault().getContentAccordingToDevice(context.getString(R.string.card_sleep_tracking_message)));
        return card;
    }

    /**
     * Only the context and the FOOD tag reach the builder. No delegate, text or color is set here.
     */
    public static FoodCardView newFoodCardView(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        return (FoodCardView) new FoodCardView.Builder(context).tag(CardTypeOptions.FOOD).build();
    }

    /**
     * Builds an activity card for a past date, using the date string as its title. It opens
     * expanded with expandable(false) and enabledToggle(true), both labels read close, and
     * willShowMessageForNonTodayGoal is on. The tag is the caller's depth, so a depth equal to a
     * CardTypeOptions constant yields the same tag as that card type.
     */
    public static ActivityCardView newHistoryActivityCardView(Context context, AbstractCardView.AbstractCardDelegate delegate, String date, int depth) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String normalStateText = context.getString(R.string.close);
        String expandedStateText = context.getString(R.string.close);
        int tintColor = context.getResources().getColor(R.color.activity_accent_color);
        return (ActivityCardView) new ActivityCardView.Builder(context).willShowMessageForNonTodayGoal(true).expanded(true).toggleImageId(R.drawable.shine_btn_closecard_activity).normalStateText(normalStateText).expandable(false).enabledToggle(true).expandedStateText(expandedStateText).tintColor(tintColor).idMainLayout(R.layout.card_activity_main_view).idExpandableLayout(R.layout.card_activity_expandable_view).title(date).delegate(delegate).tag(depth).build();
    }

    /**
     * This is the sleep version of newHistoryActivityCardView. Here isHide, rather than a constant
     * true, sets enabledToggle, and the non-today message option is not set.
     */
    public static SleepCardView newHistorySleepCardView(Context context, AbstractCardView.AbstractCardDelegate delegate, String date, int depth, boolean isHide) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String normalStateText = context.getString(R.string.close);
        String expandedStateText = context.getString(R.string.close);
        int tintColor = context.getResources().getColor(R.color.sleep_accent_color);
        return (SleepCardView) new SleepCardView.Builder(context).expanded(true).toggleImageId(R.drawable.shine_btn_closecard_sleep).normalStateText(normalStateText).expandable(false).enabledToggle(isHide).expandedStateText(expandedStateText).tintColor(tintColor).idMainLayout(R.layout.card_sleep_main_view).idExpandableLayout(R.layout.card_sleep_expandable_view).title(date).delegate(delegate).tag(depth).build();
    }

    /**
     * There is no null check here: the context goes straight to NoActivityCardView.Builder, and no
     * delegate, text or color is configured.
     */
    public static NoActivityCardView newNoActivityCard(Context context) {
        return (NoActivityCardView) new NoActivityCardView.Builder(context).tag(CardTypeOptions.NO_ACTIVITY).build();
    }

    /**
     * Builds an update-available card with not_right_now and update_now buttons, tagged
     * OTA_AVAILABLE. It reads the static FirmwareDownloadService.latestFirmware, so that field
     * must be non-null when this runs, or getChangeLog() throws NullPointerException.
     */
    public static CardWithButtonControlView newOTAAvailableCard(Context context, AbstractCardView.AbstractCardDelegate delegate) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String title = context.getString(R.string.update_available);
        String leftButtonTitle = context.getString(R.string.not_right_now);
        String rightButtonTitle = context.getString(R.string.update_now);
        int tintColor = context.getResources().getColor(R.color.activity_accent_color);
        // Joins the two parts with a blank line, so "Update ready" and "Bug fixes" become "Update
        // ready", an empty line, then "Bug fixes". A null change log is printed by %s as the text
        // null.
        String formatString = "%s\n\n%s";
        return (CardWithButtonControlView) new CardWithButtonControlView.Builder(context).tintColor(tintColor).contentTextViewId(R.id.card_ota_message_tv).contentMessage(String.format(formatString, new Object[]{DeviceManager.getDefault().getContentAccordingToDevice(context.getString(R.string.card_update_message)), FirmwareDownloadService.latestFirmware.getChangeLog()})).leftButtonTitle(leftButtonTitle).rightButtonTitle(rightButtonTitle).centerViewLayoutId(R.layout.card_ota_available_center_layout).title(title).delegate(delegate).tag(CardTypeOptions.OTA_AVAILABLE).build();
    }

    /**
     * Builds a profile card with no delegate, title, labels or tint. It opens expanded with
     * expandable(false) and enabledToggle(false), uses the given tag, and sets isTodayView from
     * isToday.
     */
    public static ProfileCardView newProfileCardViewForLeaderboard(Context context,
                                                                   int tag, final boolean isToday){
        if(context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        ProfileCardView card = (ProfileCardView) new ProfileCardView.Builder(context).isTodayView(isToday).expanded(true).expandable(false).enabledToggle(false).idMainLayout(R.layout.profile_card_layout).tag(tag).build();
        // Called before returning, so the card is handed back with its loading view shown.
        card.showLoadingView(true);
        return card;

    }

    /**
     * Relation 0 gives an add_friend toggle with the accent tint and add-person icon, and relation
     * 1 gives request_sent with the normal text tint and accept icon. Any other relation, or a uid
     * equal to the current user's, returns the leaderboard card instead. For example, relation 1
     * for another user gives a request-sent card, while relation 1 for the current user gives the
     * leaderboard card.
     */
    public static ProfileCardView newProfileCardViewForWorldFeed(Context context, AbstractCardView.AbstractCardDelegate delegate, String uid, int depth, int relation) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        // For any relation other than 0 or 1, these keep their null and 0 defaults, and the null
        // title sends the call to the fallback below.
        String title = null;
        int tintColor = 0;
        int toggleImageId = 0;
        if (relation == 0) {
            title = context.getString(R.string.add_friend);
            tintColor = context.getResources().getColor(R.color.activity_accent_color);
            toggleImageId = R.drawable.shine_ic_action_addperson_red;
        } else if (relation == 1) {
            title = context.getString(R.string.request_sent);
            tintColor = context.getResources().getColor(R.color.home_normal_text_color);
            toggleImageId = R.drawable.shine_ic_action_accept;
        }
        // The && stops at a null title, so judgeUid and its User.getCurrentUserID() call run only
        // for relation 0 or 1.
        if (title != null && !judgeUid(uid)) {
            // The card starts collapsed and not expandable, with its toggle enabled and the same
            // title on both label states.
            ProfileCardView card = (ProfileCardView) new ProfileCardView.Builder(context).expanded(false).toggleImageId(toggleImageId).normalStateText(title).expandable(false).enabledToggle(true).expandedStateText(title).tintColor(tintColor).idMainLayout(R.layout.profile_card_layout).delegate(delegate).tag(depth).build();
            card.showLoadingView(true);
            return card;
        } else {
            // The fallback always passes isToday as true, keeps depth as the tag and drops the
            // delegate.
            return newProfileCardViewForLeaderboard(context, depth,true);
        }
    }

    /**
     * Built like newActivityCardView, with show_more and show_less labels, but using the sleep
     * title, accent tint, fold icon and layouts, and tagged SLEEP.
     */
    public static SleepCardView newSleepCardView(Context context, AbstractCardView.AbstractCardDelegate delegate) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String normalStateText = context.getString(R.string.show_more);
        String expandedStateText = context.getString(R.string.show_less);
        String title = context.getString(R.string.home_title_sleep);
        int tintColor = context.getResources().getColor(R.color.sleep_accent_color);
        return (SleepCardView) new SleepCardView.Builder(context).expanded(true).toggleImageId(R.drawable.shine_btn_cardfold_sleep).normalStateText(normalStateText).expandedStateText(expandedStateText).tintColor(tintColor).idMainLayout(R.layout.card_sleep_main_view).idExpandableLayout(R.layout.card_sleep_expandable_view).title(title).delegate(delegate).tag(CardTypeOptions.SLEEP).build();
    }

    /**
     * Tagged activities card, tag 4. newCardView also builds it for type 4.
     */
    public static TaggedActivitiesCardView newTaggedActivityCardView(Context context, AbstractCardView.AbstractCardDelegate delegate) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_EXCEPTION_MSG);
        }
        String normalStateText = context.getString(R.string.show_more);
        String expandedStateText = context.getString(R.string.show_less);
        String title = context.getString(R.string.activity_tagging);
        int tintColor = context.getResources().getColor(R.color.activity_accent_color);
        return (TaggedActivitiesCardView) new TaggedActivitiesCardView.Builder(context).expanded(true).toggleImageId(R.drawable.shine_btn_cardfold_activity).normalStateText(normalStateText).expandedStateText(expandedStateText).tintColor(tintColor).idMainLayout(R.layout.card_tagged_activity_main_view).idExpandableLayout(R.layout.card_tagged_activity_main_view).title(title).delegate(delegate).tag(CardTypeOptions.TAGGED_ACTIVITY).build();
    }
}
