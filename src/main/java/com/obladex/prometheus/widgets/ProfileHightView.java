/*
 * Fills a highlight card with best-day score, goals hit, best streak and the best day's month and
 * year, plus two extra record lines used only for the "missfit" and "misterfit" handles.
 * setTitleValues picks title wording from whether the profile is the current user, its gender
 * value and whether the handle is one of those two. setValues fills the numbers. Both compare
 * against the current profile from ProfileService, so that profile must be set before either is
 * called.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.ui.HomeHistoryItemInfo;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.social.models.StatisticsX;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class ProfileHightView extends RelativeLayout {

    private TextView bestdayScoreTv;
    private TextView todayStirkeTv;
    private TextView bestStrikeTv;
    private TextView bestMonthTv;
    private TextView bestYearTv;

    private TextView bestDayTitleTv;
    private TextView hitGoalTitleTv;
    private TextView bestStrikeTitleTv;

    private TextView evlariaTodayRecordTv;
    private TextView evlariaWeekRecordTv;

    private TextView highlightTitle;

    public ProfileHightView(Context context) {
        super(context);
        init(context, null);
    }

    public ProfileHightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Gender value 0 returns true, and setTitleValues then uses the "HIS" prefixes; any other
     * value returns false.
     */
    private boolean checkGender(int gender) {
        if (gender == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when all six fields are zero, which setValues treats as having no record to show.
     */
    private boolean checkStatistics(StatisticsX statistics) {
        if (statistics.getBestRecords() == 0 && statistics.getBestStreak() == 0 && statistics.getBestTimeStamp() == 0 && statistics.getTotalGoalsHit() == 0 && statistics.getLifetimeDistance() == 0f && statistics.getDescription() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Inflates the highlight layout into this view and binds every text view; both constructors
     * call it.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_highlight_card, this, true);
        bestdayScoreTv = (TextView) findViewById(R.id.bestday_score);
        todayStirkeTv = (TextView) findViewById(R.id.today_goal_times);
        bestStrikeTv = (TextView) findViewById(R.id.best_strike_goal_times);
        bestMonthTv = (TextView) findViewById(R.id.bestday_month);
        bestYearTv = (TextView) findViewById(R.id.bestday_year);
        bestDayTitleTv = (TextView) findViewById(R.id.bestday_title);
        hitGoalTitleTv = (TextView) findViewById(R.id.today_goal_title);
        bestStrikeTitleTv = (TextView) findViewById(R.id.best_strike_title);

        highlightTitle = (TextView) findViewById(R.id.highlight_index);
        evlariaTodayRecordTv = (TextView) findViewById(R.id.evlaria_today_record);
        evlariaWeekRecordTv = (TextView) findViewById(R.id.evlaria_week_strike);

    }

    private boolean isAverageUser(String handle) {
        if ("missfit".equals(handle) || "misterfit".equals(handle)) {
            return true;
        }
        return false;
    }


    /**
     * Throws unless ProfileService has a current profile with a non-null handle.
     */
    private boolean isCurrentUser(String handle) {
        if (ProfileService.getInstance().getCurrentProfile().getHandle().equals(handle)) {
            return true;
        }
        return false;
    }

    /**
     * Receives the part of the formatted date before the first comma and writes it to the month
     * view.
     */
    private void setBestDayTv(String new_day_month) {
        char[] monthCharArrays = new char[2];
        char[] dayCharArrays = new char[3];

        bestMonthTv.setText(new_day_month);

    }

    /**
     * For the current user, only the best-day title gets the literal "YOUR " prefix and the card
     * title has no handle. Other users get "HIS " or "HER " on all three titles, chosen by
     * checkGender, and a card title of the form handle + "'s ". The two average handles get
     * community average and record labels.
     */
    public void setTitleValues(Profile profile) {
        if (profile == null) return;
        if (isCurrentUser(profile.getHandle())) {
            bestDayTitleTv.setText("YOUR " + getContext().getResources().getString(R.string.profile_hightlight_your_best_day));
            hitGoalTitleTv.setText(getContext().getResources().getString(R.string.profile_hightlight_total_goals));
            bestStrikeTitleTv.setText(getContext().getResources().getString(R.string.profile_hightlight_best_strike));
            highlightTitle.setText(getContext().getResources().getString(R.string.social_highlightview_title));
        } else {
            if (checkGender(profile.getGender()) && !isAverageUser(profile.getHandle())) {
                bestDayTitleTv.setText("HIS " + getContext().getResources().getString(R.string.profile_hightlight_your_best_day));
                hitGoalTitleTv.setText("HIS " + getContext().getResources().getString(R.string.profile_hightlight_total_goals));
                bestStrikeTitleTv.setText("HIS " + getContext().getResources().getString(R.string.profile_hightlight_best_strike));
                highlightTitle.setText(profile.getHandle() + "'s " + getContext().getResources().getString(R.string.social_highlightview_title));
            } else if (!checkGender(profile.getGender()) && !isAverageUser(profile.getHandle())) {
                bestDayTitleTv.setText("HER " + getContext().getResources().getString(R.string.profile_hightlight_your_best_day));
                hitGoalTitleTv.setText("HER " + getContext().getResources().getString(R.string.profile_hightlight_total_goals));
                bestStrikeTitleTv.setText("HER " + getContext().getResources().getString(R.string.profile_hightlight_best_strike));
                highlightTitle.setText(profile.getHandle() + "'s " + getContext().getResources().getString(R.string.social_highlightview_title));
            } else {
                if (isAverageUser(profile.getHandle())) {
                    bestDayTitleTv.setText(getContext().getResources().getString(R.string.profile_evlaria_today_average));
                    hitGoalTitleTv.setText(getContext().getResources().getString(R.string.profile_evlaria_today_record));
                    bestStrikeTitleTv.setText(getContext().getResources().getString(R.string.profile_evlaria_week_average));
                    highlightTitle.setText(getContext().getResources().getString(R.string.social_highlightview_title));
                }
            }
        }
    }

    /**
     * A null profile is ignored. For ordinary handles the two community record lines are hidden.
     * Each branch formats a timestamp with the default time zone's offset at the current moment,
     * splits the result on commas, and sends parts 0 and 1 to the month and year views, so the
     * format must yield at least one comma.
     */
    public void setValues(StatisticsX statistics, Profile profile) {
        if (profile == null) return;
        if (!isAverageUser(profile.getHandle())) {
            evlariaTodayRecordTv.setVisibility(View.GONE);
            evlariaWeekRecordTv.setVisibility(View.GONE);


            // With no statistics, or all-zero statistics, only the date is set, and it is today's.
            // The score, goals and streak views keep their previous text.
            if(statistics==null || checkStatistics(statistics)){
                String[] new_day_month = DateUtil.convertTimestampDateStringWithFormat(DateUtil.getCurrentTimeInSeconds(),
                        DateUtil.getTimeZoneOffset(TimeZone.getDefault(),
                                Calendar.getInstance().getTimeInMillis()), HomeHistoryItemInfo.MMM_DD_YYYY_FORMAT).split(",");
                setBestDayTv(new_day_month[0]);
                bestYearTv.setText(new_day_month[1]);
            }else {
                bestdayScoreTv.setText(PrometheusUtils
                        .convertNumber2Formed(statistics
                                .getBestRecords()));
                todayStirkeTv.setText(statistics.getTotalGoalsHit() + "");
                bestStrikeTv.setText(statistics.getBestStreak() + "");
                // The best day's timestamp goes through the same conversion that the other
                // branches use for the current time in seconds.
                String[] new_day_month = DateUtil
                        .convertTimestampDateStringWithFormat(
                                statistics.getBestTimeStamp(),
                                DateUtil.getTimeZoneOffset(
                                        TimeZone.getDefault(),
                                        Calendar.getInstance()
                                                .getTimeInMillis()),
                        HomeHistoryItemInfo.MMM_DD_YYYY_FORMAT)
                        .split(",");
                setBestDayTv(new_day_month[0]);
                bestYearTv.setText(new_day_month[1]);
            }
        } else {
            // For the average handles, statistics is dereferenced straight away, so it must be
            // non-null here. The goals and streak views are hidden, the two community record lines
            // take their place, and the date shown is today's.
            bestdayScoreTv.setText(PrometheusUtils.convertNumber2Formed(statistics.getEvlariaTodayAverage()));
            todayStirkeTv.setVisibility(View.GONE);
            evlariaTodayRecordTv.setText(PrometheusUtils
                    .convertNumber2Formed(statistics.getEvlariaTodayRecord()));
            bestStrikeTv.setVisibility(View.GONE);
            evlariaWeekRecordTv.setText(PrometheusUtils
                    .convertNumber2Formed(statistics.getEvlariaWeekRecord()));
            String[] new_day_month = DateUtil
                    .convertTimestampDateStringWithFormat(
                            DateUtil.getCurrentTimeInSeconds(),
                            DateUtil.getTimeZoneOffset(
                                    TimeZone.getDefault(),
                                    Calendar.getInstance()
                                            .getTimeInMillis()),
                            HomeHistoryItemInfo.MMM_DD_YYYY_FORMAT)
                    .split(",");

            setBestDayTv(new_day_month[0]);
            bestYearTv.setText(new_day_month[1]);
        }
    }


}
