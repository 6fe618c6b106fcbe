/*
 * Decides what to do about a device's serial number and returns one of three
 * DSNValidateResultOptions codes: GET_NEW_SN_AND_LINK, CONTACT_TO_CS or DEFAULT. A serial equal to
 * FACTORY_SERIAL_NUMBER asks for a new number at first. For any other serial, the firmware
 * version, the caller's flags and an optional remote version pick the code. validateShine then
 * downgrades GET_NEW_SN_AND_LINK when no dsnFix allows resetting the serial.
 */
package com.obladex.prometheus.services.syncing;

import com.obladex.prometheus.enums.DSNValidateResultOptions;
import com.obladex.prometheus.services.syncing.dsn.AbstractDSNFix;

public class SerialNumberValidator {
    public static final int SERIAL_NUMBER_LENGTH = 10;
    private static final String FACTORY_SERIAL_NUMBER = "9876543210";
    private static final String FACTORY_FIRMWARE_VERSION = "0.0.28x.boot2_prod";
    private static final String DEBUG_FACTORY_FIRMWARE_OTA_VERSION = "0.0.28x.boot2_prod_ota";
    private static final String DEBUG_FACTORY_FIRMWARE_VERSION = "0.0.28x.almost_press2.2";

    /**
     * Passes a null remote firmware version, so validateShine never treats this call as a retest.
     */
    public static int validate(String serialNumber,String firmwareVersion,boolean validateFactoryFirmwareVersion,boolean allowSetNewSerialNumberIfNeeded, AbstractDSNFix dsnFix){
        return validateShine(serialNumber, firmwareVersion, validateFactoryFirmwareVersion, allowSetNewSerialNumberIfNeeded, dsnFix, null);
    }
    /**
     * Skips the firmware checks and the dsnFix downgrade: a factory serial gives
     * GET_NEW_SN_AND_LINK, otherwise the flag picks CONTACT_TO_CS when true and DEFAULT when
     * false.
     */
    public static int validateFlash(String serialNumber,boolean allowSetNewSerialNumberIfNeeded){
        int actionFlag;
        if(isSpecialSerialNumber(serialNumber)){
            actionFlag = DSNValidateResultOptions.GET_NEW_SN_AND_LINK;
        }
        else if (!allowSetNewSerialNumberIfNeeded) {
            actionFlag = DSNValidateResultOptions.DEFAULT;
        } else {
            actionFlag = DSNValidateResultOptions.CONTACT_TO_CS;
        }
        return actionFlag;
    }

    public static int validateShine(String serialNumber,String firmwareVersion,boolean validateFactoryFirmwareVersion,boolean allowSetNewSerialNumberIfNeeded, AbstractDSNFix dsnFix, String remoteFirmwareVersionForReset){
        int actionFlag;
        // Kept in a local because the downgrade step below needs it again.
        boolean isSpecialSerialNumber = isSpecialSerialNumber(serialNumber);
        if(isSpecialSerialNumber){
            actionFlag = DSNValidateResultOptions.GET_NEW_SN_AND_LINK;
        }
        else{
            boolean needToValidate = isFirmwareNeedToValidate(firmwareVersion);
            // A null remote version is never a retest; on a retest only
            // validateFactoryFirmwareVersion decides, and needToValidate is ignored.
            boolean isRetest = remoteFirmwareVersionForReset!=null&&remoteFirmwareVersionForReset.equals(firmwareVersion);
            if(isRetest){
                if(!validateFactoryFirmwareVersion){
                    actionFlag = DSNValidateResultOptions.DEFAULT;
                }
                else{
                    actionFlag = DSNValidateResultOptions.GET_NEW_SN_AND_LINK;
                }
            }
            else if (!validateFactoryFirmwareVersion) {
                actionFlag = DSNValidateResultOptions.DEFAULT;
            }
            else if (needToValidate) {
                actionFlag = DSNValidateResultOptions.GET_NEW_SN_AND_LINK;
            }
            else if(allowSetNewSerialNumberIfNeeded){
                actionFlag = DSNValidateResultOptions.CONTACT_TO_CS;
            }
            else{
                actionFlag = DSNValidateResultOptions.GET_NEW_SN_AND_LINK;
            }
        }

        // Example: ordinary serial, factory firmware, validateFactoryFirmwareVersion true and
        // dsnFix null gives GET_NEW_SN_AND_LINK, then DEFAULT here; the factory serial with dsnFix
        // null ends as CONTACT_TO_CS.
        if(actionFlag == DSNValidateResultOptions.GET_NEW_SN_AND_LINK){
            if (dsnFix == null || !dsnFix.enabledResetSN()) {
                if(!isSpecialSerialNumber){
                    actionFlag = DSNValidateResultOptions.DEFAULT;
                }
                else{
                    actionFlag = DSNValidateResultOptions.CONTACT_TO_CS;
                }
            }
        }

        return actionFlag;
    }

    public static boolean isFirmwareNeedToValidate(String firmware){
        return FACTORY_FIRMWARE_VERSION.equals(firmware);
    }
    public static boolean isSpecialSerialNumber(String serialNumber){
        // serialNumber must be non-null, since equals is called on it.
        return serialNumber.equals(FACTORY_SERIAL_NUMBER);
    }
}
