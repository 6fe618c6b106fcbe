/*
 * Integer codes for the screens in the activity flow, from sign-in through registration, password
 * reset, user info and device setup to home and tutorial, with -1 for an unknown step.
 */
package com.obladex.prometheus.enums;

public class ActivityFlowOptions {
    public final static int UNKNOWN = -1;
    public final static int SIGNIN_SIGN_UP_ACTIVITY = 0;
    public final static int REGISTRATION_ACTIVITY = 1;
    public final static int RESET_PASSWORD_ACTIVITY = 2;
    public final static int USER_INFO_ACTIVITY = 3;
    public final static int DEVICE_SETUP_ACTIVITY = 4;
    public final static int HOME_SCREEN_ACTIVITY = 5;
    public final static int TUTORIAL_ACTIVITY = 6;
    // private ActivityFlowOptions impossible create instance of this
	private ActivityFlowOptions() {}
}
