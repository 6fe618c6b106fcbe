/*
 * Integer indexes 0 to 5 for history views: daily, weekly and monthly activity first, then the
 * same three periods for sleep.
 */
package com.obladex.prometheus.enums;

public class HomeHistoryViewOptions {
    public final static int DAILY_ACTIVITY = 0;
    public final static int WEEKLY_ACTIVITY = 1;
    public final static int MONTHLY_ACTIVITY = 2;
    public final static int DAILY_SLEEP = 3;
    public final static int WEEKLY_SLEEP = 4;
    public final static int MONTHLY_SLEEP = 5;
	// private HomeHistoryViewOptions impossible create instance of this
	private HomeHistoryViewOptions() {}
}
