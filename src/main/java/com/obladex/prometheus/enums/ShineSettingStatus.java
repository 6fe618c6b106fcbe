/*
 * Packs two on/off flags into one int from 0 to 3; isBookmarkOn reads back only the second flag,
 * the APP part.
 */
package com.obladex.prometheus.enums;

public class ShineSettingStatus {

    public final static int SHINE_SETTING_STATUS_SHINE_OFF_APP_OFF = 0;
    public final static int SHINE_SETTING_STATUS_SHINE_OFF_APP_ON = 1;
    public final static int SHINE_SETTING_STATUS_SHINE_ON_APP_OFF = 2;
    public final static int SHINE_SETTING_STATUS_SHINE_ON_APP_ON = 3;

    private ShineSettingStatus() {
    };

    public static boolean isBookmarkOn(int status) {

        // Exact matches only, so 1 and 3 give true, while 2 and any value outside 0 to 3, such as
        // 5, give false.
        if (status == ShineSettingStatus.SHINE_SETTING_STATUS_SHINE_OFF_APP_ON || status == ShineSettingStatus.SHINE_SETTING_STATUS_SHINE_ON_APP_ON) {
            return true;
        }

        return false;
    }
}
