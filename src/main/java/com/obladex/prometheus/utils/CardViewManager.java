/*
 * Records, through SharedPreferencesUtils, when the user dismisses the compatibility-warning,
 * newest-OTA and sleep-tracking cards, and answers later whether each card should stay hidden.
 * Each dismissal writes the string "true" under its own key, and each check parses the stored
 * string back, passing "false" as the default. The OTA card also stores the firmware revision it
 * was dismissed for.
 */
package com.obladex.prometheus.utils;

import android.text.TextUtils;

import com.obladex.prometheus.services.FirmwareDownloadService;

/**
 * Keeps track of which cards the user has dismissed.
 **/
public class CardViewManager
{
	/**
	 * Passed as the first argument of every read and write below, so renaming the class changes
	 * where values are looked up.
	 */
	private static final String TAG = CardViewManager.class.getSimpleName();
	
	/**
	 * The keys which used to store card info in SharedPreferences for dismissing switch.
	 */
	private static final String COMPATIBLE_CHECKING_CARD_INFO_KEY = "compatible_checking_card_info";
	private static final String NEWEST_OTA_CARD_INFO_KEY = "newest_ota_card_info";
	private static final String SLEEP_TRACKING_CARD_INFO_KEY = "sleep_tracking_card_info";
	private static final String LAST_FW_REVISION_KEY = "last_fw_revision";
	
	public static void onUserDismissCompatibleWarningCard()
	{
		SharedPreferencesUtils.sharedInstance().saveInfo(TAG, COMPATIBLE_CHECKING_CARD_INFO_KEY, "true");
	}
	
	public static void onUserRemovedNewestOTACard()
	{
		// Stores the latest revision at dismissal time so hasUserRemovedNewestOTACard can bring
		// the card back once a different firmware is offered.
		String fwRevision = FirmwareDownloadService.latestFirmware.getVersionNumber();
		SharedPreferencesUtils.sharedInstance().saveInfo(TAG, LAST_FW_REVISION_KEY, fwRevision);
		SharedPreferencesUtils.sharedInstance().saveInfo(TAG, NEWEST_OTA_CARD_INFO_KEY, "true");
	}
	
	public static void onUserRemovedSleepTrackingCard()
	{
		SharedPreferencesUtils.sharedInstance().saveInfo(TAG, SLEEP_TRACKING_CARD_INFO_KEY, "true");
	}
	
	public static boolean hasUserRemovedCompatibleCheckingCard()
	{
		String yesOrNo = SharedPreferencesUtils.sharedInstance().getInfo(TAG, COMPATIBLE_CHECKING_CARD_INFO_KEY, "false");
		// Boolean.parseBoolean yields true only for "true", ignoring case, so any other stored
		// text reads as not dismissed.
		return Boolean.parseBoolean(yesOrNo);
	}
	
	/**
	 * Returns true when no latest revision is known, and false when no revision was saved at
	 * dismissal or the saved one differs (saved "1.2", latest "1.3" gives false); only otherwise
	 * does it read the stored flag.
	 */
	public static boolean hasUserRemovedNewestOTACard()
	{
		String fwRevisionLatest = FirmwareDownloadService.latestFirmware.getVersionNumber();
		if (TextUtils.isEmpty(fwRevisionLatest)) {
			return true;
		}
		String fwRevisionRemovedFromCard = SharedPreferencesUtils.sharedInstance().getInfo(TAG, LAST_FW_REVISION_KEY, null);
		if (TextUtils.isEmpty(fwRevisionRemovedFromCard)) {
			return false;
		}
		if (fwRevisionLatest != null && !fwRevisionLatest.equals(fwRevisionRemovedFromCard)) {
			return false;
		}
		String yesOrNo = SharedPreferencesUtils.sharedInstance().getInfo(TAG, NEWEST_OTA_CARD_INFO_KEY, "false");
		return Boolean.parseBoolean(yesOrNo);
	}
	
	public static boolean hasUserRemovedSleepTrackingCard()
	{
		String yesOrNo = SharedPreferencesUtils.sharedInstance().getInfo(TAG, SLEEP_TRACKING_CARD_INFO_KEY, "false");
		return Boolean.parseBoolean(yesOrNo);
	}
}
