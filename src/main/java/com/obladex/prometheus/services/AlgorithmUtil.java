/*
 * Converts between the app's raw activity values and the values it displays, and derives calories,
 * basal burn, stride distance and session points from them. Raw points are 2.5 times display
 * points: convertRealPointToDisplayPoint floors the division and convertDisplayPointToRealPoint
 * truncates the product. The calorie methods combine a point term with a basal term built from
 * calculateFullDayBmr, using factors read from preferences or passed in. Two of them write the BMR
 * and calories they compute back into the ActivityDay they are given. Point recalculation either
 * scales by a per-tag multiplier with an hourly cap, or rebuilds points from a fixed per-hour
 * table indexed by tag row and intensity column.
 */
package com.obladex.prometheus.services;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.DistanceFactor;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalLevel;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.tagging.ActivityTypeInfo;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * The class wraps logic to transfer data between different formats. The raw data (e.g. raw steps) and display data 
 * (e.g. display value shown in journey) are different since they serve different purposes. 
 */
public class AlgorithmUtil {
	public static final String TAG = "AlgorithmService"; 
	
	/**
	 * Threshold under which calculateRsl treats a bipedal count as zero, so tiny float residues
	 * yield no distance.
	 */
	public static final float FLOATING_POINT_ARITHMETIC_ACCEPTABLE_ERROR = 0.001f;

	/**
	 * Labels parallel to roundedRemainWalkArray, index for index, 15 entries each: indexes 0 to 5
	 * are shown as minutes, 6 as one hour, 7 and up as hours.
	 */
	private static String[] roundedRemainWalkDisplayArray = {
		"5", "10", "15", "20", "30", "45", "1", "1.5", "2", "2.5", "3", "3.5", 
		"4","4.5", "5"
	};
	/**
	 * Minute values that a remaining-goal estimate is snapped to, in ascending order;
	 * calculateRemainingTimeToHitGoal's early break depends on that order.
	 */
	private static int[] roundedRemainWalkArray = {
		5, 10, 15, 20, 30, 45, 60, 90, 120, 150, 180, 210, 240, 270, 300
	};
	
	/**
	 * Scales p by the alpha factor and the onoff multiplier and divides by 60.
	 */
	public static double scaledAreeFromPoint(int p, double onoff, CalorieFactor calorieFactor){
		return onoff * (calorieFactor.getAlpha() * p) / 60.0;
	}
	
	/**
	 * calculate the activity session calories.
	 * @param profile
	 * @param session
	 * @return
	 */
	public static double calculateActivitySessionCalories(Profile profile, ActivitySession session) {
		// Calories are a point term plus a basal term: q times display points (points / 2.5) times
		// weight relative to 60 kg, plus r times the session duration divided by 60 times the
		// per-minute share of the daily BMR (BMR / 1440). Factors are re-read from preferences on
		// each call.
		Log.d(TAG, "calculate activity session calories");
		
		BigDecimal dailyBMR = calculateFullDayBmr(profile);
		Log.d(TAG, "full day bmr is " + dailyBMR.doubleValue());

		CalorieFactor calorieFactor = FactorManager.readCalorieFactorsFromPreferences();
		Log.d(TAG, "current points " + session.getPoints());
		Log.d(TAG, "duration " + session.getDuration());
		
		float q = calorieFactor.getQ();
		float r = calorieFactor.getR();
		Log.d(TAG, "Q is " + q);
		Log.d(TAG, "R is " + r);
		
		double calculatedCalories = q * (session.getPoints() / 2.5) * (profile.getWeightInKilogram() / 60.0) + 
				r * (session.getDuration() / 60) * (dailyBMR.doubleValue() / 1440.0);
		
		Log.d(TAG, "result is " + calculatedCalories);
		return calculatedCalories;
	}
	
	public static BigDecimal calculateCalorie(int points, BigDecimal fullBmrCalorie, double weight, 
			double durationInHour, CalorieFactor calorieFactor) {
		// Example with alpha, beta, gamma and delta all 1: 600 points at 60 kg give 600, and 12
		// hours with a 1440 BMR add 720, so stepCal is 1320. The cap is then 1320 + 1440 = 2760,
		// so 1320 is returned.
		float alpha_m = calorieFactor.getAlpha();
		float beta_m = calorieFactor.getBeta();
		float gamma_m = calorieFactor.getGamma();
		float delta_m = calorieFactor.getDelta();
		double stepCal = (alpha_m * points * (weight / 60) + durationInHour * beta_m * fullBmrCalorie.doubleValue() / 24) ;
		// The result is capped by a scaled value plus a share of the full BMR
		double fullBmrCal = stepCal * gamma_m + delta_m * fullBmrCalorie.doubleValue();
		return new BigDecimal(Math.min(stepCal, fullBmrCal));
	}
	
	/**
	 * Fills a zero stored BMR from the profile and stores it back on the day. It stores the
	 * unrounded calories on the day and returns them truncated toward zero. Weight comes from
	 * ProfileService's current profile, not from the profile argument, which is only used for the
	 * BMR fallback.
	 */
	public static int calculateDayCalories(ActivityDay day, Profile profile) {
		BigDecimal dailyCalorie = new BigDecimal(day.getCalories());
		BigDecimal fullBmrCalorie = recalculateFullBmrCalorieIfMissing(
				day.getFullBmrCalories(),
				profile);
		day.setFullBmrCalories(fullBmrCalorie.doubleValue());
		CalorieFactor calorieFactor = FactorManager.readCalorieFactorsFromPreferences();
		
		double duration = 0;
		// For today the basal time runs from the start of today to now, so the basal share grows
		// through the day; past days use their stored duration.
		if(GoalUtil.isTodayActivity(day)){
			long now = Calendar.getInstance().getTimeInMillis() / 1000;
			long todayStart = PrometheusUtils.TODAY.startTime;
			duration = UnitConverter.convertSecondToHour(now - todayStart);
		}
		else{
			duration = day.getDurationInHours();
		}
		dailyCalorie = calculateCalorie(day.getPoints(), 
				fullBmrCalorie,
				ProfileService.getInstance().getCurrentProfile().getWeightInKilogram(),
				duration,
				calorieFactor);
		day.setCalories(dailyCalorie.doubleValue());
		dailyCalorie = dailyCalorie.setScale(0, RoundingMode.DOWN);
		return dailyCalorie.intValue();
	}
	
	/**
	 * Same calculation as calculateDayCalories, but with caller-supplied factors and without
	 * rounding or returning; the result lives only in activityDay's calories. A zero stored BMR is
	 * treated as missing and filled from the current profile.
	 */
	public static void calulateCalories(ActivityDay activityDay, CalorieFactor calorieFactor){
		
		if(activityDay.getFullBmrCalories()==0){
			BigDecimal fullBmr = calculateFullDayBmr(ProfileService.getInstance().getCurrentProfile());
			activityDay.setFullBmrCalories(fullBmr.doubleValue());
		}
		
		double duration = 0;
		
		// Today is recognised by comparing the day's date with PrometheusUtils.TODAY.day rather
		// than through GoalUtil.
		if(activityDay.getDate().equals(PrometheusUtils.TODAY.day)){
			long now = DateUtil.getCurrentTimeInSeconds();
			long todayStart = PrometheusUtils.TODAY.startTime;
			duration = UnitConverter.convertSecondToHour(now - todayStart);
		}
		else{
			duration = activityDay.getDurationInHours();
		}
		
		BigDecimal dailyCalorie = calculateCalorie(
				activityDay.getPoints(),
				new BigDecimal(activityDay.getFullBmrCalories()),
				ProfileService.getInstance().getCurrentProfile().getWeightInKilogram(),
				duration,
				calorieFactor);
		
		activityDay.setCalories(dailyCalorie.doubleValue());
		
	}
	
	public static BigDecimal calculateFullDayBmr(Profile profile) {
		// Gender 1 gets -161 and every other value gets +5. Example: 70 kg, 1.75 m, age 30, gender
		// 0 gives 700 + 1093.75 - 150 + 5 = 1648.75.
		int genderOffset = 5;
		if (profile.getGender() == 1) {
			genderOffset = -161;
		}
		// Age in whole years between now, in epoch seconds, and the stored date of birth.
		int ageInYears = DateUtil.intevalYears(Calendar.getInstance().getTimeInMillis() / 1000,
				profile.getDateOfBirth());
		return new BigDecimal(10.0 * profile.getWeightInKilogram() + 625.0 * profile.getHeightInMeter()
				- ageInYears * 5 + genderOffset);
	}
	
	public static BigDecimal recalculateFullBmrCalorieIfMissing(double fullBmrCalorie, Profile profile) {
		// A stored value of exactly 0 counts as missing, so a true zero BMR is always recomputed.
		if (fullBmrCalorie != 0) {
			return new BigDecimal(fullBmrCalorie);
		}
		return calculateFullDayBmr(profile);
	}
	
	public static BigDecimal recalculateFullBmrCalorieIfMissing(Goal goal, Profile profile) {
		// A null goal yields zero, not the profile's BMR; BMR is computed from the profile only
		// when the goal has no stored value.
		if (goal == null) {
			return BigDecimal.ZERO;
		}
		if (goal.getProgressData() != null && goal.getProgressData().getFullBmrCalorie() != null) {
			return goal.getProgressData().getFullBmrCalorie();
		}
		return calculateFullDayBmr(profile);
	}
	
	/**
	 * Interpolates the stride factor for the given bipedal count.
	 * @param distanceFactor
	 * @return
	 */
	public static double calculateRsl(double delta_nb, DistanceFactor distanceFactor) {
		double distance = 0.0;
		// Counts below 0.001, including negative ones, give zero stride factor.
		if( delta_nb < FLOATING_POINT_ARITHMETIC_ACCEPTABLE_ERROR ) {
			return distance;
		}
		
		// The factor table is read as linear segments; index marks the segment's left point, and
		// its right point at index + 1 must exist.
		int index = distanceFactor.findSRParamIndex(delta_nb);
		if(index != -1) {
			float x1 = distanceFactor.getXFactor(index);
			float y1 = distanceFactor.getYFactor(index);
			float x2 = distanceFactor.getXFactor(index + 1);
			float y2 = distanceFactor.getYFactor(index + 1);
			
			// Example: points (1, 0.5) and (3, 0.9) give a slope of 0.2, so a count of 2
			// interpolates to 0.7.
			float slope = (y2 - y1) / (x2 - x1);
			
			distance = y1 + slope * (delta_nb - x1);
		}
		else {
			// out of range: use the last y factor
			distance = distanceFactor.getYFactor(distanceFactor.size() / 2 - 1);
		}
		
		return distance;
	}
	
	/**
	 * calculate the distance in feet from the bipedal count of an activity.
	 * @return
	 */
	public static double calculateDistanceInFeetFromActivity(Activity rawActivity, double cmPerStep, DistanceFactor srFactor) {
		double result = 0.0;
		// The bipedal count is used both to look up the stride factor and as the multiplier of the
		// per-step length.
		double delta_nb = rawActivity.getBipedalCount();
		double rsl = calculateRsl(delta_nb, srFactor);
		// Count times per-step length times the interpolated factor, divided by 12.
		result = delta_nb * (cmPerStep * rsl) / 12; 
		return result;
	}
	
	/**
	 * Tags 2, 3, 5, 6 and 7 scale points by a per-tag multiplier and cap the result at 162 per
	 * hour of the period; any other tag keeps oldRealPoint. Example: tag 5, 400 points over 60
	 * minutes gives min(500, 162) = 162, and the int cast truncates.
	 */
	public static int calculateTypeChangedSessionPoint(int oldRealPoint, int points, int timePeriodInMin, int tag) {
		int result = oldRealPoint;
		switch (tag) { 
			case 2: result = (int)Math.min(points * 0.375, 162 * (timePeriodInMin / 60.0)); break;
			case 3: result = (int)Math.min(points * 1.0, 162 * (timePeriodInMin / 60.0)); break;
			case 5: result = (int)Math.min(points * 1.25, 162 * (timePeriodInMin / 60.0)); break;
			case 6: result = (int)Math.min(points * 1.0, 162 * (timePeriodInMin / 60.0)); break;
			case 7: result = (int)Math.min(points * 0.875, 162 * (timePeriodInMin / 60.0)); break;
		
		}
		return result;
	}
	
	
	/**
	 * Same per-tag multipliers and 162-per-hour cap as calculateTypeChangedSessionPoint, applied
	 * to the timeline data's steps and duration in minutes; untagged cases return the raw point
	 * unchanged.
	 */
	public static int calculateAcitivtyTaggedPoint(TimeLineData maskedTimeLineData, int tag) {
		int result = maskedTimeLineData.getRawPoint();
		switch (tag) { 
			case 2: result = (int)Math.min(maskedTimeLineData.getSteps() * 0.375, 162 * (maskedTimeLineData.getDuration() / 60d)); break;
			case 3: result = (int)Math.min(maskedTimeLineData.getSteps() * 1.0, 162 * (maskedTimeLineData.getDuration() / 60d)); break;
			case 5: result = (int)Math.min(maskedTimeLineData.getSteps() * 1.25, 162 * (maskedTimeLineData.getDuration() / 60d)); break;
			case 6: result = (int)Math.min(maskedTimeLineData.getSteps() * 1.0, 162 * (maskedTimeLineData.getDuration() / 60d)); break;
			case 7: result = (int)Math.min(maskedTimeLineData.getSteps() * 0.875, 162 * (maskedTimeLineData.getDuration() / 60d)); break;
		
		}
		return result;
	}
	
	/**
	 * Rebuilds points from the per-hour table: the new tag picks the row and the old tag's
	 * intensity level minus 2 picks the column, so the level must be 2, 3 or 4 to stay in range.
	 * The factor 2.5 converts table values to real points. Tags not listed return 0.
	 */
	public static int calculateDurationAndTypeChangedSessionPoint(int oldTag, int newTag, int durationInMin) {
		int result = 0;
		int oldIntensityLevel = ActivityTypeInfo.getIntensityLevelForActivitySession(oldTag);
		switch (newTag) {
			case 2: {
				int intensity = oldIntensityLevel - 2;
				// Example: old intensity level 3 (column 1) and new tag 2 (row 1) for 30 minutes
				// give 2.5 × 22 × 0.5 = 55.
				result = (int) (2.5 * activityPointsOfIntensityArray[1][intensity] * (durationInMin / 60.0));
				break;
			}
			case 3: {
				int intensity = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[2][intensity] * (durationInMin / 60.0));
				break;
			}
			case 4:
			case 0:
			case 1: {
				int intensity = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[0][intensity] * (durationInMin / 60.0));
				break;
			}
			case 5: {
				int intensity = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[3][intensity] * (durationInMin / 60.0));
				break;
			}
			case 6: {
				int intensity = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[4][intensity] * (durationInMin / 60.0));
				break;
			}
			case 7: {
				int intensity = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[5][intensity] * (durationInMin / 60.0));
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The points per hour for each activity row and intensity level.
	 */
	private static int [][] activityPointsOfIntensityArray = new int[][]  {
		    {6, 10, 26},
		    {10, 22, 52},
		    {8, 20, 50},
		    {14, 18, 34},
		    {14, 24, 38},
		    {22, 26, 36}
	    };
	
	/**
	 * Same table lookup as calculateDurationAndTypeChangedSessionPoint, but the intensity level
	 * comes from the item's current point value and the duration is a double in minutes.
	 */
	public static int calculateDurationChangedAcitvityTaggedPoint(TimeLineItem maskedTimeLineItem, int tag, double durationInMin) {
		int result = 0;
		int oldIntensityLevel =  ActivityTypeInfo.getIntensityLevelForActivitySession(((TimeLineData)maskedTimeLineItem.getData()).getPoint());
		switch (tag) {
			case 2: {
				int intensityLevelIndex = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[1][intensityLevelIndex] * (durationInMin / 60));
				break;
			}
			case 3: {
				int intensityLevelIndex = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[2][intensityLevelIndex] * (durationInMin / 60));
				break;
			}
			case 4:
			case 0:
			case 1: {
				int intensityLevelIndex = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[0][intensityLevelIndex] * (durationInMin / 60));
				break;
			}
			case 5: {
				int intensityLevelIndex = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[3][intensityLevelIndex] * (durationInMin / 60));
				break;
			}
			case 6: {
				int intensityLevelIndex = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[4][intensityLevelIndex] * (durationInMin / 60));
				break;
			}
			case 7: {
				int intensityLevelIndex = oldIntensityLevel - 2;
				result = (int) (2.5 * activityPointsOfIntensityArray[5][intensityLevelIndex] * (durationInMin / 60));
				break;
			}
		}
		return result;
	}
	
	/**
	 * Scales the stored point linearly with the new duration; a zero stored duration returns 0
	 * instead of dividing by zero. Example: 40 points over 20 minutes stretched to 30 minutes
	 * gives 60.
	 */
	public static int calculateOnlyDurationChangedAcitvityTaggedPoint(TimeLineItem maskedTimeLineItem, double durationInMin){
		TimeLineData timeLineData = (TimeLineData) maskedTimeLineItem.getData();
		double period = timeLineData.getDuration();
		
		if(period == 0){
			return 0;
		}
		
		int oldPoint = timeLineData.getPoint();
		
		return (int)((durationInMin/period)*oldPoint);
	}
	
	public static int calculateOnlyDurationChangedSessionPoint(int oldPoint, int oldPeriodInMin, int newTimePeriodInMin) {
		if(oldPeriodInMin == 0){
			return 0;
		}else{
			// The period is cast to double first so the ratio isn't truncated by int division.
			// Example: 100 points, 45 to 30 minutes gives 66.
			return (int) ((double) newTimePeriodInMin / oldPeriodInMin * oldPoint);
		}
	}
	
	public static int realPointForGoalLevel(int level) {
		return GoalLevel.getGoalValueForLevel(level);
	}
	
	/**
	 * Turns the goal's remaining real points into display points, then into minutes at 10 display
	 * points per minute (int division), and snaps that to the nearest entry of
	 * roundedRemainWalkArray. Example: 750 remaining gives 300 display points and 30 minutes,
	 * which matches index 4 and yields "30" plus the minutes string. Goals already met return "".
	 */
	public static String calculateRemainingTimeToHitGoal(Goal goal) {
		float realPointRemain = goal.getGoalValue() - goal.getPoints();
		
		int displayRemain = convertRealPointToDisplayPoint(realPointRemain);
		if (displayRemain <= 0) return "";
		
		int index = 0;
		int diff = roundedRemainWalkArray[0] - displayRemain / 10;
		diff = Math.abs(diff);
		
		// The scan stops at the first entry that doesn't get closer, and a tie keeps the smaller
		// value: 75 minutes is 15 from both 60 and 90 and becomes "1" hour.
		for (int i = 1; i < roundedRemainWalkArray.length; i ++) {
			int diff1  = Math.abs(roundedRemainWalkArray[i] - displayRemain / 10);
			if (diff1 < diff) {
				diff = diff1;
				index = i;			
			} 
			else
				break;
		}
		
		StringBuilder builder = new StringBuilder();
		if (index <= 5){
			String minutes = PrometheusApplication.getContext().getString(R.string.minutes);
			builder.append(roundedRemainWalkDisplayArray[index]).append(" ").append(minutes);
		}
		else if (index == 6){
			String hour = PrometheusApplication.getContext().getString(R.string.hour);
			builder.append(roundedRemainWalkDisplayArray[index]).append(" ").append(hour);
		}
		else{
			String hours = PrometheusApplication.getContext().getString(R.string.hours);
			builder.append(roundedRemainWalkDisplayArray[index]).append(" ").append(hours);
		}
		
		return builder.toString();
	}
	
	public static int convertRealPointToDisplayPoint(int realPoints) {
		// Floors rather than rounds: 7 real points gives 2 display points.
		return (int)Math.floor(realPoints / 2.5);
	}
	
	public static int convertRealPointToDisplayPoint(float goalValue) {
		return (int)Math.floor(goalValue / 2.5);
	}

	public static int convertDisplayPointToRealPoint(int values) {
		// Truncates, so converting back doesn't round-trip: 3 display points gives 7 real points,
		// which converts back to 2.
		return (int)(2.5 * values);
	}
}
