/*
 * Shows a home-screen activity card: points against a goal, steps, calories, distance, a progress
 * bar, a status message and a bar graph. refreshActivityCard pulls every figure out of a Goal
 * through GoalUtil and hands them to setValues. It then either feeds the graph and legend or
 * switches the card to its loading state. setupViews must have bound all view fields before any
 * refresh, because setValues and setCardState write to them directly. The congratulation message
 * for a met goal is cached in shared preferences, so it stays the same across refreshes until that
 * cache is reset or the device language changes.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.ui.ActivityGraphData;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.GoalUtil;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.utils.HitGoalMessageGenerator;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import java.util.Locale;

public class ActivityCardView extends TogglableCardView {
    public TextView currentPointsTv;
    public TextView goalPointsTv;
    public TextView walkingLeftTv;
    public TextView stepsTv;
    public TextView caloriesTv;
    public TextView distanceTv;
    public TextView distanceUnitTv;
    public CardProgressView progressView;
    public TextView loadingTv;
    public ActivityGraphView graphView;
    public GraphLegendView legendView;
    /**
     * 1 shows the graph and 0 shows the loading text; see setCardState.
     */
    private int cardState = 1;
    /**
     * When true, a goal for another day gets a percent-of-goal message instead of an empty one;
     * set through the two-argument constructor, normally via the Builder.
     */
    private boolean willShowMessageForNonTodayGoal = false;

    public ActivityCardView(Context context) {
        super(context);
    }

    public ActivityCardView(Context context, boolean willShowNonTodayMessage) {
        super(context);
        this.willShowMessageForNonTodayGoal = willShowNonTodayMessage;
    }

    /**
     * Writes every figure to its view and picks the status message: a cached congratulation for a
     * met today goal, remaining walking time for an unmet one, and for other days either the
     * percent of goal or nothing.
     */
    private void setValues(
            double goalPoints,
            double currentPoints,
            String remainingActivityTime,
            int steps,
            int calories,
            float distanceInMiles,
            boolean isTodayGoal) {
        // Points are truncated, not rounded: 599.9 shows as 599.
        currentPointsTv.setText(String.valueOf((int) currentPoints));
        goalPointsTv.setText(String.format(getContext().getString(R.string.home_progress_point_left),
                String.valueOf((int) goalPoints)));
        stepsTv.setText(String.valueOf(steps));
        caloriesTv.setText(String.valueOf(calories));
        // Percent of goal, truncated: 450 of 600 points gives 75, and an exceeded goal passes a
        // value above 100.
        progressView.setProgress((int) (100d * currentPoints / goalPoints));

        Profile profile = ProfileService.getInstance().getCurrentProfile();
        if (profile.getDisplayedDistanceUnit() == Constants.UNIT_SYSTEM_US) {
            distanceUnitTv.setText(R.string.miles);
            // Locale.US keeps a dot as the decimal separator whatever the device locale: 3.14
            // miles shows as 3.1, or as 5.1 after conversion to kilometres.
            distanceTv.setText(String.format(Locale.US, "%.1f", distanceInMiles));
        } else {
            distanceUnitTv.setText(R.string.kilomiters);
            distanceTv.setText(String.format(Locale.US, "%.1f", UnitConverter.convertMileToKm(distanceInMiles)));
        }
        // Zero steps marks the card as having no data, even if points are non-zero.
        haveNoData = (steps == 0);

        // Equality counts as met, so 600 of 600 points is a hit.
        boolean hitGoal = (currentPoints >= goalPoints);
        if (isTodayGoal) {
            if (hitGoal) {
                int gender = profile.getGender();

                String hitGoalMsg = SharedPreferencesUtils.sharedInstance().getInfo(
                        PREF_HIT_GOAL, PREF_HIT_GOAL, "");
                String currentLanguage = Locale.getDefault().getLanguage();
                String prevLanguage = SharedPreferencesUtils.sharedInstance().getInfo(
                        PREF_HIT_GOAL, PREF_HIT_GOAL_LANGUAGE, "");
                // With the empty default and a non-empty current language, the first run counts as
                // a language change, so a message is generated then too.
                boolean isDiffLanguage = (prevLanguage != null && !(prevLanguage.equals(currentLanguage)));
                // A new message is drawn only when nothing is cached or the language changed, so
                // the same random message shows on every refresh of a met goal.
                if (TextUtils.isEmpty(hitGoalMsg) || isDiffLanguage) {
                    hitGoalMsg = HitGoalMessageGenerator.randomizeHitGoalMessage(getContext(), gender);
                    SharedPreferencesUtils.sharedInstance().saveInfo(
                            PREF_HIT_GOAL, PREF_HIT_GOAL, hitGoalMsg);
                    // The language is saved with the message so that a later language switch
                    // produces a message in the new language.
                    SharedPreferencesUtils.sharedInstance().saveInfo(
                            PREF_HIT_GOAL, PREF_HIT_GOAL_LANGUAGE, currentLanguage);
                }
                walkingLeftTv.setText(hitGoalMsg);
            } else {
                if (!TextUtils.isEmpty(remainingActivityTime)) {
                    String msg = getContext().getString(R.string.walking_left_message);
                    SpannableString ss = PrometheusUtils.getHomeSpannableTextStyle(msg, remainingActivityTime);
                    walkingLeftTv.setText(ss);
                } else {
                    // Resetting the cached message here means the next time the goal is met a
                    // fresh random message is drawn.
                    SharedPreferencesUtils.sharedInstance().reset(PREF_HIT_GOAL);
                    walkingLeftTv.setText("");
                }
            }
        } else {
            String msg = "";
            if (willShowMessageForNonTodayGoal) {
                msg = getContext().getString(R.string.number_of_percents_of_goal);
                SpannableString ss = PrometheusUtils.getHomeSpannableTextStyle(
                        msg, String.valueOf((int) (100d * currentPoints / goalPoints) + "%"));
                walkingLeftTv.setText(ss);
            } else {
                walkingLeftTv.setText(msg);
            }
        }
    }

    /**
     * Returns what the progress view holds, which is the last percentage set by setValues.
     */
    public int getActivityProgress() {
        return progressView.getProgress();
    }

    /**
     * Only a today goal gets a remaining-time estimate; for other days null is passed and
     * setValues never reads it. A null graphData switches to the loading state and leaves the old
     * graph data untouched.
     */
    public void refreshActivityCard(Goal todayGoal, ActivityGraphData graphData, boolean hitGoal) {
        double goalPoints = GoalUtil.getGoalPoints(todayGoal);
        double currentPoints = GoalUtil.getCurrentPoints(todayGoal);
        int steps = GoalUtil.getSteps(todayGoal);
        int calories = GoalUtil.getCalories(todayGoal);
        float distanceInMiles = GoalUtil.getDistanceInMiles(todayGoal);
        String remainingActivityTime = null;
        if (GoalUtil.isTodayGoal(todayGoal)) {
            remainingActivityTime = AlgorithmUtil.calculateRemainingTimeToHitGoal(todayGoal);
        }
        setValues(goalPoints, currentPoints, remainingActivityTime, steps, calories, distanceInMiles,
                GoalUtil.isTodayGoal(todayGoal));

        if (graphData == null) {
            setCardState((short) 0);
        } else {
            legendView.setLegends(graphData.getLegends());
            graphView.setGraphData(graphData);

            setCardState((short) 1);
        }
        invalidate();
    }

    public void setCardState(short state) {
        this.cardState = state;
        // state 0: still loading, show the loading text instead of the graph
        if (this.cardState == 0) {
            loadingTv.setVisibility(View.VISIBLE);
            graphView.setVisibility(View.GONE);
            legendView.setVisibility(View.GONE);
        } else {
            loadingTv.setVisibility(View.GONE);
            graphView.setVisibility(View.VISIBLE);
            legendView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupViews() {
        // Every field bound here must be found before refreshActivityCard or setCardState is
        // called.
        currentPointsTv = (TextView) findViewById(R.id.card_activity_current_points_tv);
        goalPointsTv = (TextView) findViewById(R.id.card_activity_goal_points_tv);
        walkingLeftTv = (TextView) findViewById(R.id.card_activity_remind_walking_left_tv);
        stepsTv = (TextView) findViewById(R.id.card_activity_steps_tv);
        caloriesTv = (TextView) findViewById(R.id.card_activity_calories_tv);
        distanceTv = (TextView) findViewById(R.id.card_activity_distance_tv);
        distanceUnitTv = (TextView) findViewById(R.id.card_activity_distance_unit_tv);
        progressView = (CardProgressView) findViewById(R.id.card_activity_progress_view);
        graphView = (ActivityGraphView) findViewById(R.id.card_activity_graph_view);
        legendView = (GraphLegendView) findViewById(R.id.card_activity_legend_view);
        loadingTv = (TextView) findViewById(R.id.card_activity_loading_tv);
    }

    /**
     * Carries the non-today message flag into the card it creates; set the flag before newInstance
     * runs, since that is the only place it is read.
     */
    public static class Builder extends TogglableCardView.Builder {
        private boolean willShowMessageForNonTodayGoal = false;

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected AbstractCardView newInstance() {
            return new ActivityCardView(this.context, willShowMessageForNonTodayGoal);
        }

        public Builder willShowMessageForNonTodayGoal(boolean willShowMsg) {
            willShowMessageForNonTodayGoal = willShowMsg;
            return this;
        }
    }

    /**
     * The message and its language are both stored under this group name, which setValues resets
     * when the remaining time is empty.
     */
    private static final String PREF_HIT_GOAL = "hit_goal_message";
    public static final String PREF_HIT_GOAL_LANGUAGE = "hit_goal_language";
}
