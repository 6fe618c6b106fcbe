/*
 * Integer indexes 1 to 5 for menu views: activity goal, sleep goal, SHINE settings, user info and
 * about.
 */
package com.obladex.prometheus.enums;

public class MenuViewIndexOptions {
    public final static int SET_ACTIVITY_GOAL = 1;
    public final static int SET_SLEEP_GOAL = 2;
    public final static int SHINE_SETTINGS = 3;
    public final static int SET_USER_INFO = 4;
    public final static int ABOUT = 5;
	// private MenuViewIndexOptions impossible create instance of this
	private MenuViewIndexOptions() {}
}
