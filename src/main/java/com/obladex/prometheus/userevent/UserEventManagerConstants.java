/*
 * String constants passed to UserEventManager as analytics event ids, plus the two result codes it
 * stores as parameter values. Event ids fall into two groups: lower-case names sharing one prefix,
 * and camel-case names with no prefix. Both groups go to Flurry unchanged, so altering a value
 * starts a new event series rather than renaming the old one.
 */
package com.obladex.prometheus.userevent;

/**
 * Holds only static constants and has no behaviour.
 */
public class UserEventManagerConstants {

	/**
	 * Names with the "m_evlaria_" prefix. Callers pass them to logEvent as event ids.
	 */
	public static final String kDeviceButtonGallery = "m_evlaria_devices_button_gallery";
	public static final String kDevices = "m_evlaria_devices";
	public static final String kActivityStoryActivityDay = "m_evlaria_story_activity_day";
	public static final String kActivityStoryActivityWeek = "m_evlaria_story_activity_week";
	public static final String kActivityStoryActivityMonth = "m_evlaria_story_activity_month";
	public static final String kActivityActivityDayIntensity = "m_evlaria_home_activity_day_intensity";
	public static final String kActivityActivityDayGoal = "m_evlaria_home_activity_day_goal";
	public static final String kActivityActivityWeek = "m_evlaria_home_activity_week";
	public static final String kActivityActivityMonth = "m_evlaria_home_activity_month";
	public static final String kActivitySleepDayIntensity = "m_evlaria_home_sleep_day_intensity";
	public static final String kActivitySleepDayGoal = "m_evlaria_home_sleep_day_goal";
	public static final String kActivitySleepWeek = "m_evlaria_home_sleep_week";
	public static final String kActivitySleepMonth = "m_evlaria_home_sleep_month";
	public static final String kEvlariaLeaderboardToday = "m_evlaria_leaderboard_today";
	public static final String kEvlariaLeaderboardYesterday = "m_evlaria_leaderboard_yesterday";
	public static final String kEvlariaLeaderboardWorld = "m_evlaria_leaderboard_world";
	public static final String kEvlariaGoals = "m_evlaria_goals";
	public static final String kTagActivity = "m_evlaria_tag_activity";
	public static final String kEditSleep = "m_evlaria_edit_sleep";
	public static final String kProfile = "m_evlaria_profile";
	public static final String kAppGallery = "m_evlaria_app_gallery";
	public static final String kSignUpUserInfo = "m_evlaria_signup_info";
	public static final String kSignUpDevices = "m_evlaria_signup_devices";
	public static final String kSignUpAccount = "m_evlaria_signup_account";
	public static final String kSignUpTutorialClock = "m_evlaria_signup_tutorial_clock";
	public static final String kSignUpTutorialTagIn = "m_evlaria_signup_tutorial_tagin";
	public static final String kSignUpTutorialTagOut = "m_evlaria_signup_tutorial_tagout";
	public static final String kSignUpTutorialGotIt = "m_evlaria_signup_tutorial_gotit";
	public static final String kSignUpTutorialButton = "m_evlaria_signup_tutorial_button";
	public static final String kSignUpLinkDevice = "m_evlaria_signup_link_device";	
	public static final String kUserEventSignUp = "m_evlaria_login_signup";	
	public static final String kEvlariaFindFriends = "m_evlaria_find_friends";	
	public static final String kEvlariaAccountInfo = "m_evlaria_account_info";
	
	/**
	 * Camel-case ids. StartApp is logged by UserEventManager.initialize at most once per manager
	 * instance.
	 */
	public static final String kUserEventStartApp = "StartApp";
	public static final String kUserEventEditGoal = "EditGoal";
	public static final String kUserEventSaveEditGoal = "SaveEditGoal";
	public static final String kUserEventChangeProfile = "ChangeProfile";
	public static final String kUserEventOpenMyProfile = "OpenMyProfile";
	public static final String kUserEventOpenMyGoal = "OpenMyGoal";
	public static final String kUserEventSetClockFirst = "SetClockFirst";
	
	/**
	 * Unit and date change ids, passed to logEvent like the others.
	 */
	public static final String kUserEventChangeDistanceUnit = "ChangeDistanceUnit"; 
	public static final String kUserEventChangeWeightUnit = "ChangeWeightUnit";
	public static final String kUserEventChangeDate = "ChangeDate";
	
	public static final String kUserEventOpenDevices = "OpenDevices";
	public static final String kUserEventOpenAppGallery = "OpenAppGallery";
	public static final String kUserEventOpenHelp = "OpenHelp";
	public static final String kUserEventSendFeedback = "SendFeedback";
	public static final String kUserEventOpenTerms = "OpenTermsAndConditions";
	public static final String kUserEventOpenPolicy = "OpenPrivacyPolicy";
	public static final String kUserEventOpenSettings = "OpenSettings";
	public static final String kUserEventSignOut = "SignOut";
	
	/**
	 * LinkShine is the event name logSyncEvent picks for the SyncLog.SyncMode.PARING sync type.
	 */
	public static final String kUserEventLinkShine = "LinkShine";  
	public static final String kUserEventUnlinkShine = "UnlinkShine";
	public static final String kUserEventSaveMyShineSetting = "SaveMyShineSetting";
	/**
	 * ManualSync is the event name logSyncEvent uses for every sync type other than PARING.
	 */
	public static final String kUserEventManualSync = "ManualSync";
	
	
	/**
	 * Result codes are strings stored under the "result" key. "0" is written by logSuccessEvent
	 * and by logSyncEvent when the sync succeeded.
	 */
	public static final String kUserEventResultSuccess = "0";	
	/**
	 * "1" is written by logFailedEvent and by logSyncEvent when the sync failed.
	 */
	public static final String kUserEventResultFailure = "1";   
}
