/*
 * Persists the reset-serial-number switch and the special firmware version in shared preferences
 * under the DSNFixHelper group. It uses both values to choose which fix object the sync code gets.
 * Only a true flag together with a non-empty saved version yields ResetSerialNumberDSNFix; every
 * other case yields the do-nothing base fix.
 */
package com.obladex.prometheus.services.syncing.dsn;

import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.utils.SharedPreferencesUtils;

import org.apache.commons.lang3.StringUtils;

public class DSNFixHelper
{
    protected static final String TAG = "DSNFixHelper";
    protected static final String SHOULD_APPLY_RESET_SN_FIX_KEY = "SHOULD_APPLY_RESET_SN_FIX_KEY";
    protected static final String DEFAULT_VALUE = "false";
    protected static final String SPECIAL_FIRMARE_VERSION = "SPECIAL_FIRMARE_VERSION";

    public static boolean shouldApplyResetSNFix() {
        // The flag is stored as text. An unset key falls back to "false", and any stored text
        // other than "true" (ignoring case) parses to false.
        return Boolean.parseBoolean(SharedPreferencesUtils.sharedInstance().getInfo(TAG, SHOULD_APPLY_RESET_SN_FIX_KEY, DEFAULT_VALUE));
    }

    public static void setShouldApplyResetSNFixFlag(boolean shouldApply) {
        SharedPreferencesUtils.sharedInstance().saveInfo(TAG, SHOULD_APPLY_RESET_SN_FIX_KEY, String.valueOf(shouldApply));
    }

    public static String getSpecialFirmwareVersion() {
        return SharedPreferencesUtils.sharedInstance().getInfo(TAG, SPECIAL_FIRMARE_VERSION, null);
    }

    public static void setSpecialFirmwareVersion(String firmwareVersion) {
        SharedPreferencesUtils.sharedInstance().saveInfo(TAG, SPECIAL_FIRMARE_VERSION, firmwareVersion);
    }

    /**
     * Constructing ResetSerialNumberDSNFix deletes the firmware stored under the saved special
     * version, so each call that meets both conditions has that side effect.
     */
    public static AbstractDSNFix getResetSNMethodInstance() {

        // Enable reset SerialNumber fix, and also the special firmware version has been saved
        if (shouldApplyResetSNFix() && !StringUtils.isEmpty(getSpecialFirmwareVersion()))
            return new ResetSerialNumberDSNFix();

        return getDefaultMethodInstance();
    }

     public static AbstractDSNFix getDefaultMethodInstance() {
        return new AbstractDSNFix();
    }

    /**
     * Returns null when no version is saved; otherwise returns whatever FirmwareDownloadService
     * holds for that version.
     */
    public static byte[] getSpecialFirmwareData() {

        String firmwareVersion = getSpecialFirmwareVersion();
        if (StringUtils.isEmpty(firmwareVersion))
            return null;

        // Return the data of the special firmware
        byte[] firmwareData = FirmwareDownloadService.getFirmwareData(firmwareVersion);

        return firmwareData;
    }
}
