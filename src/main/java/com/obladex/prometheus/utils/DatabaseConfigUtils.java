/*
 * Lists the persisted model classes of the app and, when run as a program, writes the ORMLite
 * table configuration for them. DatabaseHelper walks the same array to create every table on a
 * fresh database and to clear every table on reset, and it loads the generated file as
 * R.raw.ormlite_config. Adding a class here therefore affects table creation, reset and the
 * generated config together.
 */
package com.obladex.prometheus.utils;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.GraphDay;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.model.WeightDay;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.BookmarkData;
import com.obladex.prometheus.models.ButtonCommandConfig;
import com.obladex.prometheus.models.GlobalStats;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GraphItem;
import com.obladex.prometheus.models.MonthlyAggregate;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.SleepGoalProgress;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.models.WeeklyAggregate;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.models.ThirdParty;
import com.obladex.prometheus.story.model.ActivitySessionRequest;
import com.obladex.prometheus.story.model.DailySummary;
import com.obladex.prometheus.story.model.FailedPostRequest;
import com.obladex.prometheus.story.model.FoodDay;
import com.obladex.prometheus.story.model.FoodSessionRequest;
import com.obladex.prometheus.story.model.GraphSessionRequest;
import com.obladex.prometheus.story.model.Milestone;
import com.obladex.prometheus.story.model.MonthlySummary;
import com.obladex.prometheus.story.model.NotableEvent;
import com.obladex.prometheus.story.model.SleepSessionRequest;
import com.obladex.prometheus.story.model.WeeklySummary;

import java.io.IOException;
import java.sql.SQLException;

/**
 * An extension of {@link OrmLiteConfigUtil} which allows you to write the ORMLite config file. 
 */
public class DatabaseConfigUtils extends OrmLiteConfigUtil {
	/**
	 * DatabaseHelper.onCreate creates the tables in this order and resetDatabase clears them in
	 * this order. A class added here gets its table on an existing install only if the upgrade
	 * path creates it, since onCreate runs just for a new database; rerun main afterwards so the
	 * config file covers the class.
	 */
	public static final Class<?>[] classes = new Class[] {
			Activity.class,
			Profile.class,
			Pedometer.class,
			Goal.class,
			ButtonCommandConfig.class,
			TimeLineItem.class,
			GraphItem.class,
			SleepGoalProgress.class,
			UserX.class,
			WeeklyAggregate.class,
			MonthlyAggregate.class,	
			BookmarkData.class,
			ThirdParty.class,
			SocialProfile.class,
			Friend.class,
			GlobalStats.class,
			WorldFeedItem.class,
			TagEvent.class,
			Settings.class,

			ActivityDay.class,
			SleepDay.class,
			WeightDay.class,
			GraphDay.class,
			FoodDay.class,
			TimelineDay.class,
			TimelineSession.class,
			NotableEvent.class,
			Milestone.class,
			FailedPostRequest.class,
			DailySummary.class,
			WeeklySummary.class,
			MonthlySummary.class,
			ActivitySessionRequest.class,
			SleepSessionRequest.class,
			GraphSessionRequest.class,
			FoodSessionRequest.class,
			
			ActivitySession.class,
			SleepSession.class
	};
	
	public static String getTableName(Class<?> clazz){
		return DatabaseTableConfig.extractTableName(clazz);
	}

	// Generates the ORMLite config file for the table classes.
	public static void main(String[] args) throws SQLException, IOException {
		// With a bare file name, writeConfigFile searches from the working directory for a res/raw
		// directory and writes the file there. Run this from inside the project, and rerun it
		// after changing the class list or any persisted field so the raw resource stays in step
		// with the models.
		writeConfigFile("ormlite_config.txt", classes);
	}
}
