/*
 * Lazily creates one shared loader under the class lock, and loadGlobalStatsData passes straight
 * through to GlobalStatsManager.checkParamsFromServer.
 */
package com.obladex.prometheus.loadingmodules;

import com.obladex.prometheus.utils.GlobalStatsManager;

public class SettingGoalDataloader {
    public static final String TAG = "SettingGoalDataloader";
    private static SettingGoalDataloader sharedInstance = null;
    private SettingGoalDataloader() {
    }

    public static SettingGoalDataloader sharedInstance(){
        synchronized (SettingGoalDataloader.class){
            // The class lock ensures concurrent first calls create only one instance.
            if(sharedInstance == null)
                sharedInstance = new SettingGoalDataloader();
            return sharedInstance;
        }
    }

    public void loadGlobalStatsData(){
        fireGloabalRequest();
    }

    private void fireGloabalRequest(){
        GlobalStatsManager.checkParamsFromServer();
    }
}
