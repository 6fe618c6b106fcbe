/*
 * Holds test-time settings in static fields and the test preferences file, shared by every caller
 * in the process. The device type and color category set through the setters are read later by the
 * serial generator and the simulated-device factory, so they must be set before getSimulatedDevice
 * to take effect. The OTA switch is kept as text in the TEST_CONFIG preferences category, and the
 * time zone is changed through the system alarm service.
 */
package com.obladex.prometheus.utils;

import android.app.AlarmManager;
import android.content.Context;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.models.ShineDeviceWrapper;
import com.obladex.prometheus.models.SimulatedShineWrapper;
import com.obladex.prometheus.services.DeviceManager;

import java.util.UUID;

public class TestConfigManager {        
        
	    public static final String ENABLE_OTA_KEY = "debug_enable_ota";
	    public static final String SIMULATED_UDID_PREFIX = "SIMULATED_ANDROID_";
	    public static final String SHINE_PREFIX = "SH_";
        public static final String FLASH_PREFIX = "FL_";
	    public static final String DEFAULT_FIRMWARE_VERSION = "0.0.28x.boot2_prod";
	    
	    /**
	     * Defaults are color 'A' and an unknown device type, which gives serials with neither
	     * device prefix nor color.
	     */
	    public static char colorCategory = 'A';
        public static int currentDeviceType = EvlariaDeviceOptions.UN_KNOWN;
	    
	    /**
	     * Builds prefix, color character, the simulated marker, then a random UUID; with Shine and
	     * 'A' this gives "SH_ASIMULATED_ANDROID_" followed by the UUID.
	     */
	    public static String generateSimulatedShineSerialNumber(){
            if (currentDeviceType == EvlariaDeviceOptions.EVLARIA_SHINE) {
                return SHINE_PREFIX + colorCategory + SIMULATED_UDID_PREFIX + UUID.randomUUID().toString();
            } else if (currentDeviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
                return FLASH_PREFIX + colorCategory + SIMULATED_UDID_PREFIX + UUID.randomUUID().toString();
            } else {
                // Any other type, including the unknown default, skips both the device prefix and
                // the color character.
                return SIMULATED_UDID_PREFIX + UUID.randomUUID().toString();
            }
	    }
        
	    public static int getDeviceType() {
	        return currentDeviceType;
	    }
	    
	    public static ShineDeviceWrapper getSimulatedDevice() {
            // The device manager is set to the same type the wrapper is built with, so both agree
            // on the current device.
            DeviceManager.getDefault().setCurrentDevice(currentDeviceType);
	        SimulatedShineWrapper ssw = new SimulatedShineWrapper(null, 0, currentDeviceType);
	        String generateSN = generateSimulatedShineSerialNumber();
	        ssw.setSimulatedSN(generateSN);
	        return ssw;
	    }
        
	    public static boolean isEnableOTA(Context context){
	        // A missing key falls back to "true", so OTA stays on until it is saved otherwise; any
	        // stored text other than "true", in any case, parses to false.
	        String isEnableOTA = SharedPreferencesUtils.sharedInstance().getInfo(SharedPreferencesUtils.SharedPrefCategory.TEST_CONFIG, ENABLE_OTA_KEY, "true");
	        return Boolean.parseBoolean(isEnableOTA);
	    }

        public static void setDeviceColorCategory(char category) {
            colorCategory = category;
        }
        public static void setDeviceType(int deviceType) {
            currentDeviceType = deviceType;
        }
	    
	    public static void setEnableOTA(boolean isEnable, Context context){
	        // TEST_CONFIG is in the sign-out clear list, so a full reset removes this value and
	        // the read falls back to true.
	        SharedPreferencesUtils.sharedInstance().saveInfo(SharedPreferencesUtils.SharedPrefCategory.TEST_CONFIG, ENABLE_OTA_KEY, String.valueOf(isEnable));
	    }
        
        /**
         * The zone is a time-zone id string, and Android requires the SET_TIME_ZONE permission for
         * this call.
         */
        public static void setSystemTimezone(String zone) {
            AlarmManager am = (AlarmManager) PrometheusApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            am.setTimeZone(zone);
        }
}
