/*
 * Int codes for each phase of a sync, plus two helpers: getPhaseString turns a code back into its
 * constant name, and isIdle tells whether a sync has finished. Values are grouped and spaced by
 * kind of step rather than listed in order. For example, 51 is declared among the connect steps
 * but is the largest value. Both helpers test these constants directly, so a new phase must also
 * be added to the switch, or getPhaseString reports it as ENDED.
 */
package com.obladex.prometheus.enums;

public class SyncPhaseOptions {

    public static final int IDLE = 0;

    public static final int SCANNING = 1;

    // dealing with backend
    public static final int SERVER_VERIFYING = 5;

    public static final int LOCAL_FINALIZING = 10;

    // bluetooth steps begin from here
    public static final int CONNECTING_DEVICE = 15;

    public static final int PLAYING_ANIMATION = 20;

    public static final int SETTING_CONNECTION_PARAMS = 21;

    /**
     * Numbered 51, above SETTING_LONG_CONNECTION_PARAMS (50) at the end of the list, even though
     * it is declared here.
     */
    public static final int CONNECTING_DEVICE_AFTER_STREAMING = 51;

    public static final int ACTIVATING = 22;

    public static final int VERIFY_ACTIVATION_STATE = 23;

    public static final int GETTING_CONFIG = 25;

    public static final int GETTING_CONFIG_CHECK_TAG_STATUS = 26;

    public static final int GETTING_CONFIG_LINK_ANOTHER_DEVICE = 29;

    public static final int GETTING_ACTIVITY_DATA = 30;

    public static final int GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH = 31;

    public static final int SETTING_CONFIG = 35;

    public static final int GETTING_CONFIG_AFTER_SETTING = 36;

    public static final int SPECIAL_OADING = 37;

    public static final int GETTING_NEW_SERIAL_NUMBER = 38;

    public static final int CONNECTING_DEVICE_AFTER_SPECIAL_OADING = 39;

    public static final int RESETTING_SERIAL_NUMBER = 40;

    public static final int INFORMING_TO_SERVER = 41;

    public static final int OADING = 42;

    public static final int CONNECTING_DEVICE_AFTER_OADING = 43;

    public static final int ENDED = 45;

    public static final int ENDED_FAILED = 46;

    public static final int API_REQUEST_FAILED = 47;

    public static final int ENDED_DSN_FAILED = 48;

    public static final int STREAMING_USER_INPUT_EVENTS = 49;

    public static final int SETTING_LONG_CONNECTION_PARAMS = 50;

    private SyncPhaseOptions() {
    }

    /**
     * Looks the code up in a switch and returns the constant's name as a string. Every constant
     * value here is distinct, so no two case labels clash and case order has no effect.
     */
    public static String getPhaseString(int phase) {
        String phaseString;
        switch (phase) {
            case SCANNING:
                phaseString = "SCANNING";
                break;
            case IDLE:
                phaseString = "IDLE";
                break;
            case SERVER_VERIFYING:
                phaseString = "SERVER_VERIFYING";
                break;
            case LOCAL_FINALIZING:
                phaseString = "LOCAL_FINALIZING";
                break;
            case CONNECTING_DEVICE:
                phaseString = "CONNECTING_DEVICE";
                break;
            case PLAYING_ANIMATION:
                phaseString = "PLAYING_ANIMATION";
                break;
            case SETTING_CONNECTION_PARAMS:
                phaseString = "SETTING_CONNECTION_PARAMS";
                break;
            case ACTIVATING:
                phaseString = "ACTIVATING";
                break;
            case VERIFY_ACTIVATION_STATE:
                phaseString = "VERIFY_ACTIVATION_STATE";
                break;
            case GETTING_CONFIG:
                phaseString = "GETTING_CONFIG";
                break;
            case GETTING_CONFIG_CHECK_TAG_STATUS:
                phaseString = "GETTING_CONFIG_CHECK_TAG_STATUS";
                break;
            case GETTING_CONFIG_LINK_ANOTHER_DEVICE:
                phaseString = "GETTING_CONFIG_LINK_ANOTHER_DEVICE";
                break;
            case GETTING_ACTIVITY_DATA:
                phaseString = "GETTING_ACTIVITY_DATA";
                break;
            case GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH:
                phaseString = "GETTING_CONFIG_LINK_ANOTHER_DEVICE_AND_SWITCH";
                break;
            case SETTING_CONFIG:
                phaseString = "SETTING_CONFIG";
                break;
            case GETTING_CONFIG_AFTER_SETTING:
                phaseString = "GETTING_CONFIG_AFTER_SETTING";
                break;
            case SPECIAL_OADING:
                phaseString = "SPECIAL_OADING";
                break;
            case GETTING_NEW_SERIAL_NUMBER:
                phaseString = "GETTING_NEW_SERIAL_NUMBER";
                break;
            case CONNECTING_DEVICE_AFTER_SPECIAL_OADING:
                phaseString = "CONNECTING_DEVICE_AFTER_SPECIAL_OADING";
                break;
            case RESETTING_SERIAL_NUMBER:
                phaseString = "RESETTING_SERIAL_NUMBER";
                break;
            case INFORMING_TO_SERVER:
                phaseString = "INFORMING_TO_SERVER";
                break;
            case OADING:
                phaseString = "OADING";
                break;
            case CONNECTING_DEVICE_AFTER_OADING:
                phaseString = "CONNECTING_DEVICE_AFTER_OADING";
                break;
            case STREAMING_USER_INPUT_EVENTS:
                phaseString = "STREAMING_USER_INPUT_EVENTS";
                break;
            // ENDED reaches this branch, but so do ENDED_FAILED, API_REQUEST_FAILED,
            // ENDED_DSN_FAILED, SETTING_LONG_CONNECTION_PARAMS, CONNECTING_DEVICE_AFTER_STREAMING
            // and any unknown value, since none has a case. For example, 50 and 99 both return
            // "ENDED".
            default:
                phaseString = "ENDED";
        }
        return phaseString;
    }

    /**
     * True only for ENDED (45), ENDED_FAILED (46) and API_REQUEST_FAILED (47). IDLE (0) gives
     * false, and so does ENDED_DSN_FAILED (48).
     */
    public static boolean isIdle(int mPhase) {

        if (mPhase == SyncPhaseOptions.ENDED || mPhase == SyncPhaseOptions.ENDED_FAILED || mPhase == SyncPhaseOptions.API_REQUEST_FAILED) {
            return true;
        }
        return false;
    }
}
