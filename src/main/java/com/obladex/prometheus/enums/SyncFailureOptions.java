/*
 * Int codes for why a device sync stopped, grouped by the step that failed: scanning, connecting,
 * activation, config and activity transfer, server checks, serial-number handling, background-sync
 * refusals and OAD. Values are neither sorted nor contiguous, so a new code must be checked
 * against every value in the class. Success outcomes also live in this space.
 */
package com.obladex.prometheus.enums;

public class SyncFailureOptions {

    public static final int DEFAULT = 0; //misc

    public static final int CANCEL_MANUAL_SYNC_IN_TAGIN = 81;

    /*
     * Scan
     */
    public static final int SCAN_FAILED_NO_DEVICE_FOUND = 1;

    public static final int SCAN_FAILED_SDK_NOT_INIT = 2;

    // =========================================
    public static final int CONNECT_DEVICE_FAILED = 30;

    public static final int CONNECT_DEVICE_FAILED_NO_EXPECTED_DEVICE_TO_CONNECT = 22;

    public static final int CONNECT_DEVICE_INVALID_SERIAL_NUMBER = 24;

    public static final int CONNECT_DEVICE_FAILED_LINKED_TO_CURRENT_ACCOUNT = 23;

    public static final int CONNECT_DEVICE_FAILED_LINKED_TO_ANOTHER_ACCOUNT = 26;

    public static final int CONNECT_DEVICE_FAILED_NO_MORE_EXPECTED_DEVICES_TO_CONNECT = 25;

    public static final int CONNECT_DEVICE_FAILED_MUTIPLE_DETECTED_WITHOUT_AVAILABLE = 28;

    public static final int CONNECT_DEVICE_FAILED_SHINE_DEACTIVATED = 27;

    public static final int CONNECT_DEVICE_FAILED_TIMEOUT = 29;

    /*
     * Activate
     */
    public static final int ACTIVATE_FAILED = 71;

    public static final int ACTIVATE_FAILED_TIMEOUT = 72;

    /*
     * Verify Activate
     */
    public static final int VERIFY_ACTIVATION_STATE_FAILED = 75;

    public static final int GET_ACTIVATION_STATE_FAILED = 73;

    public static final int GET_ACTIVATION_STATE_FAILED_TIMEOUT = 74;


    /*
     * Switch to new device
     */
    public static final int SWITCH_TO_NEW_DEVICE = 90;

    /*
     * Connect after streaming
     */
    public static final int CONNECT_DEVICE_AFTER_STREAMING_FAILED = 48;

    public static final int CONNECT_DEVICE_AFTER_STREAMING_FAILED_TIMEOUT = 47;

    /*
     * PLAY_ANIMATION
     */
    public static final int PLAY_ANIMATION_FAILED = 33;

    public static final int PLAY_ANIMATION_FAILED_TIMEOUT = 34;

    //GET_CONFIG
    public static final int GETTING_CONFIG_FAILED = 36;

    public static final int GETTING_CONFIG_FAILED_TIMEOUT = 35;

    // GET_PEDOMETER_DATA
    public static final int GETTING_ACTIVITY_FAILED = 41;

    public static final int GETTING_ACTIVITY_FAILED_TIMEOUT = 40;

    //PUSH_PEDOMETER_DATA
    public static final int PUSH_PEDOMETER_FAILED = 52;

    //UPDATE_LOCAL_PEDOMETER_DATA
    public static final int UPDATE_LOCAL_PEDOMETER_FAILED = 37;

    //VERIFY_SYNC_CONFIRM
    public static final int SERVER_VERIFY_TIMEOUT = 19;

    public static final int SERVER_VERIFY_FAILED_NETWORK = 20;

    //SETTING_DEVICE_CONFIG_FAILED
    public static final int SETTING_DEVICE_CONFIG_FAILED = 46;

    public static final int SETTING_DEVICE_CONFIG_FAILED_TIMEOUT = 45;


    //CONNECT_DEVICE_AFTER_OADING
    public static final int CONNECT_DEVICE_AFTER_OADING_FAILED = 48;

    public static final int CONNECT_DEVICE_AFTER_OADING_FAILED_TIMEOUT = 47;

    //CONNECT_DEVICE_AFTER_SPECIAL_OADING
    public static final int CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED = 63;

    public static final int CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED_TIMEOUT = 62;

    //GET_NEW_SERIAL_NUMBER
    public static final int GET_NEW_SERIAL_NUMBER_NETWORK_FAILED = 59;

    /**
     * 59, 60 and 61 give three separate outcomes for getting a new serial number, so a caller can
     * tell the network case from the other two.
     */
    public static final int GET_NEW_SERIAL_NUMBER_GENERATED_5_SN = 60;

    public static final int GET_NEW_SERIAL_NUMBER_CANNOT_GENERATE = 61;

    //RESET_SERIAL_NUMBER
    public static final int RESET_SERIAL_NUMBER_FAILED = 64;

    public static final int RESET_SERIAL_NUMBER_FAILED_TIMEOUT = 65;

    //CONFIRM_SERIAL_NUMBER
    public static final int CONFIRM_SERIAL_NUMBER_SERVER_NETWORK_FAILED = 66;

    public static final int DUPLICATE_BUT_LINKED = 67;

    //BG_SYNC_TOO_MANY_FILES
    public static final int BG_SYNC_TOO_MANY_FILES = 68;

    //BG_SYNC_WHEN_USER_ACTIVE
    public static final int BG_SYNC_WHEN_USER_ACTIVE = 69;

    //BG_SYNC_RSSI_TOO_WEAK
    public static final int BG_SYNC_RSSI_TOO_WEAK = 70;

    //BG_SYNC_CURRENT_IS_TAGIN
    public static final int BG_SYNC_CURRENT_IS_TAGIN = 80;

    //SUCCESSFULLY_COMPLETELY
    public static final int SUCCESSFULLY_COMPLETELY = 55;

    public static final int SUCCESSFULLY_BUT_OAD_FAILED = 56;

    // =========================================
    public static final int OAD_TO_SPECIAL_FW_FAILED = 57;

    public static final int OAD_TO_SPECIAL_FW_FAILED_TIMEOUT = 58;

    //OAD
    public static final int OAD_FAILED_UNKNOW_PHASE = 49;

    public static final int OAD_FAILED_TIMEOUT = 50;

    public static final int OAD_FAILED = 51;

    public static final int OAD_FAILED_FILE_NOT_READY = 53;

    /**
     * 110 is far above every other value in this class.
     */
    public static final int PEBBLE_CONNECTED = 110;

    private SyncFailureOptions() {
    }
}
