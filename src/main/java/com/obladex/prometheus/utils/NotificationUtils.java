package com.obladex.prometheus.utils;

/**
 * Distinct request codes keep these pending intents apart. Two with the same code and a matching
 * intent count as one PendingIntent.
 */
public class NotificationUtils {
	/** The request code for the pending intent for background sync */
	public static final int REQUEST_CODE_BACKGROUND_SYNC = 1234567;
	/** The request code for the pending intent for background streaming */
	public static final int REQUEST_CODE_BACKGROUND_STREAMING = 0;
	/** The request code for the pending intent for midnight event */
	public static final int REQUEST_CODE_MIDNIGHT_EVENT = 192837;
	/** The request code for the pending intent for long connection status */
	public static final int REQUEST_CODE_LONG_CONNECTION_STATUS = 1;
}
