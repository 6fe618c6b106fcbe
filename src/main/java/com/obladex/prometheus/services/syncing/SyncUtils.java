package com.obladex.prometheus.services.syncing;

import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.enums.SyncPhaseOptions;

public class SyncUtils {

    /**
     * Maps the final result of a session (SyncFailureOptions) to the phase it ends on
     * (SyncPhaseOptions): no failure and the two success codes end in ENDED; the failures to reach
     * the server in API_REQUEST_FAILED; the steps of the serial number fix (57 to 67) in
     * ENDED_DSN_FAILED; every other code in ENDED_FAILED.
     */
    public static int getSessionPhaseBaseOnResultCode(int result) {
        switch (result) {
            case SyncFailureOptions.DEFAULT:
            case SyncFailureOptions.SUCCESSFULLY_COMPLETELY:
            case SyncFailureOptions.SUCCESSFULLY_BUT_OAD_FAILED:
                return SyncPhaseOptions.ENDED;

            case SyncFailureOptions.SERVER_VERIFY_TIMEOUT:
            case SyncFailureOptions.SERVER_VERIFY_FAILED_NETWORK:
            case SyncFailureOptions.PUSH_PEDOMETER_FAILED:
                return SyncPhaseOptions.API_REQUEST_FAILED;

            case SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED:
            case SyncFailureOptions.OAD_TO_SPECIAL_FW_FAILED_TIMEOUT:
            case SyncFailureOptions.GET_NEW_SERIAL_NUMBER_NETWORK_FAILED:
            case SyncFailureOptions.GET_NEW_SERIAL_NUMBER_GENERATED_5_SN:
            case SyncFailureOptions.GET_NEW_SERIAL_NUMBER_CANNOT_GENERATE:
            case SyncFailureOptions.CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED_TIMEOUT:
            case SyncFailureOptions.CONNECT_DEVICE_AFTER_SPECIAL_OADING_FAILED:
            case SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED:
            case SyncFailureOptions.RESET_SERIAL_NUMBER_FAILED_TIMEOUT:
            case SyncFailureOptions.CONFIRM_SERIAL_NUMBER_SERVER_NETWORK_FAILED:
            case SyncFailureOptions.DUPLICATE_BUT_LINKED:
                return SyncPhaseOptions.ENDED_DSN_FAILED;

            default:
                return SyncPhaseOptions.ENDED_FAILED;
        }
    }
}
