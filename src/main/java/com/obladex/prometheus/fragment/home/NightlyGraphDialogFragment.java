/*
 * Shows a dialog with one sleep card for each sleep session of a single day. newInstance puts the
 * day info and the card delegate straight into fields. onCreateDialog inflates the layout, fills
 * it through refreshSleepCards and wraps it in a BoundedDialog limited to a maximum width with
 * padding. The day info is also written to the saved-state bundle, so a recreated dialog whose
 * fields are empty can rebuild its cards from it.
 */
package com.obladex.prometheus.fragment.home;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.models.ui.HomeHistoryItemInfo;
import com.obladex.prometheus.models.ui.HomeHistoryItemSleepDayInfo;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Lists;
import com.obladex.prometheus.widgets.AbstractCardView;
import com.obladex.prometheus.widgets.BoundedDialog;
import com.obladex.prometheus.widgets.SleepCardView;
import com.obladex.prometheus.wrapper.DialogFragmentWrapper;

import java.util.ArrayList;
import java.util.List;

public class NightlyGraphDialogFragment extends DialogFragmentWrapper {

    private LinearLayout linearLayout;
    private HomeHistoryItemSleepDayInfo info;
    private List<SleepCardView> sleepCardViews;
    private AbstractCardView.AbstractCardDelegate delegate;
    private FragmentActivity context;

    /**
     * Only info is written to the saved state later. After recreation, delegate stays null on the
     * new instance unless it is set again.
     */
    public static DialogFragmentWrapper newInstance(HomeHistoryItemSleepDayInfo info, AbstractCardView.AbstractCardDelegate delegate) {
        NightlyGraphDialogFragment dialog = new NightlyGraphDialogFragment();
        dialog.info = info;
        dialog.delegate = delegate;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        LayoutInflater inflater = context.getLayoutInflater();
        // The card list is recreated on every dialog build, so refreshSleepCards always adds to a
        // fresh list here.
        sleepCardViews = new ArrayList<SleepCardView>();

        customView = inflater.inflate(R.layout.dialog_nightly_graph, null, false);
        linearLayout = (LinearLayout) customView.findViewById(R.id.dialog_nightly_graph_linear_layout);
        // On a fresh instance, info is already set and the cards are built here. After recreation,
        // info is null, so this call does nothing and the restore block below does the work.
        refreshSleepCards();
        Resources res = getActivity().getResources();
        int max_width = (int) res.getDimension(R.dimen.linear_layout_max_width);
        int padding = (int) res.getDimension(R.dimen.padding3);
        if (savedInstanceState != null) {
            Object info_obj = savedInstanceState.get("info");
            // Restores only when no info was supplied through newInstance, so supplied info takes
            // priority over the saved copy.
            if (info_obj != null && this.info == null) {
                this.info = (HomeHistoryItemSleepDayInfo) info_obj;
                refreshSleepCards();
            }
        }

        return new BoundedDialog(context, customView, max_width, padding);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored with putSerializable, so the day info object must be Serializable for the restore
        // in onCreateDialog to work.
        outState.putSerializable("info", info);
        super.onSaveInstanceState(outState);
    }

    /**
     * Must run after onCreateDialog, because it uses linearLayout and sleepCardViews. It returns
     * without change when info or its goal is null, or when the session list is empty. In the
     * empty case, the cards already shown stay as they are.
     */
    public void refreshSleepCards() {
        if (info != null) {
            Goal goal = info.getGoal();
            if (goal == null) {
                return;
            }
            List<TimelimeItemSleepSessionData> sessionDataList = info.getSleepSessions();
            GoalSettings goalSettings = info.getGoalSettings();
            if (!Lists.isEmpty(sessionDataList)) {
                // Clears both the layout and the list before rebuilding, so repeated calls do not
                // stack duplicate cards.
                linearLayout.removeAllViews();
                sleepCardViews.clear();
                int sessionDataCount = sessionDataList.size();
                boolean singleFlag = sessionDataCount == 1;
                // One date string, taken from the goal start time with the goal's own time-zone
                // offset, is shared by every card.
                String date = DateUtil.convertTimestampDateStringWithFormat(goal.getStartTime(), goal.getTimeZoneOffsetInSeconds(), HomeHistoryItemInfo.MMMM_DD_YYYY_FORMAT);
                for (int i = 0; i < sessionDataCount; i++) {
                    // With three sessions, isLast comes out false, false, true. With one session,
                    // the only card is last.
                    boolean isLast = singleFlag || i == sessionDataCount - 1;
                    SleepCardView view = CardFactory.newHistorySleepCardView(context, delegate, date, 0, isLast);
                    sleepCardViews.add(view);
                    linearLayout.addView(view);
                    // The card is filled after it has been added to the layout, using the shared
                    // goal, its settings and the session at this index.
                    view.refreshSleepCard(goal, goalSettings, sessionDataList.get(i), true);
                }
            }
        }
    }

}
