/*
 * Decides whether a quiet background sync with the linked device may start or should stop, and
 * schedules the alarms that drive it. shouldDoBackgroundSync() runs its gating checks in order and
 * returns false at the first that fails, while shouldStopSyncing() is consulted during a sync with
 * its progress and partial result. The start and stop methods build equal broadcast PendingIntents
 * for AlarmReceiver under one fixed request code, so stop cancels what start set, and a separate
 * code is used for a one-shot alarm at the next local midnight.
 */
package com.obladex.prometheus.backgroundsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obladex.ble.shine.result.Activity;
import com.obladex.ble.shine.result.SyncResult;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.algorithm.uti.MutableWrapper;
import com.obladex.prometheus.enums.SyncFailureOptions;
import com.obladex.prometheus.models.BackgroundSyncHistoryData;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.QuietSyncFactor;
import com.obladex.prometheus.receivers.AlarmReceiver;
import com.obladex.prometheus.receivers.BootReceiver;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

// method for sync algorithm
public class BackgroundJobsHelper {
    
	private static final String TAG = "QuietSync";
    /**
     * About one third; below this progress shouldStopSyncing stops without looking at steps.
     */
    private static final float SYNC_PROGRESS_THRESHOLD = 0.33333334f;
    /**
     * Step count in the last five minutes at or above which a sync in progress is stopped.
     */
    private static final int NUMBER_OF_STEPS_REJECT_SYNCING = 120;
    private static final int NUMBER_OF_MINUTES_TO_CHECK = 5;
    
	private static final int BACKGROUND_STREAMING_INTERVAL = 60000;
	
	/**
	 * The minimum is read from preferences on each call; an RSSI equal to it is not too weak.
	 */
	public static boolean isRssiTooWeak(int rssi) {
	    if (rssi < FactorManager.readQuietSyncFactorsFromPreferences().getBackgroundModeMinRSSI()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Sums mBipedalCount over the entries that end in the list's last five minutes (the list is in
	 * time order, and an idle entry spans many minutes); an empty list gives 0.
	 */
	private static int calculateStepsInLastFiveMins(SyncResult result) {
	    ArrayList<Activity> activities = result.mActivities;
	    
	    int size = activities.size();
	    
	    // The loop walks back from the last entry and stops at the first one ending at or before
	    // the last end minus 300, e.g. a last end of 10000 sums entries ending after 9700; with an
	    // empty list the i >= 0 test fails first, so get(size - 1) is never reached.
	    int steps = 0;
	    
	    //  calculate steps in last 5 mins
	    for (int i = size - 1; i >= 0 && activities.get(i).mEndTimestamp > activities.get(size - 1).mEndTimestamp - NUMBER_OF_MINUTES_TO_CHECK * 60; i--) {
	        steps += activities.get(i).mBipedalCount;
	    }
	    
	    return steps;
	}
	
	/**
	 * For confirming we should do background syncing. 
	 */
	
	public static boolean shouldDoBackgroundSync() {
	    if (PrometheusApplication.isActivityVisible()) {
	        Log.d(TAG, "[NOT SYNC] Acitivity is visible");
	        return false;
	    }
	    
	    if (!PrometheusUtils.isNetworkAvailable()) {
	        Log.d(TAG, "[NOT SYNC] Network is not avaible");
	        return false;
	    }
	    
	    if (BackgroundSyncHistoryData.isBackgroundSyncRunning()) {
	        Log.d(TAG, "[NOT SYNC] Current background sync is running");
	        return false;
	    }

	    //check if link to shine
	    Pedometer pedometer = PedometerService.getInstance().getCurrentPedometer();	    
	    if (pedometer == null || !PedometerService.getInstance().isLinkedPedometer(pedometer) || pedometer.isPebbleDevice()) {
	        Log.d(TAG, "[NOT SYNC] User hasn't link with shine || linked pebble");
	        return false;
	    }
	    
	    //check if user is sleep
	    Calendar calendar  = Calendar.getInstance();
        // Current time as a fractional hour, e.g. 22:30 gives 22.5.
        float currentTime = calendar.get(Calendar.HOUR_OF_DAY) + (float)(calendar.get(Calendar.MINUTE)) / 60;
        
        QuietSyncFactor syncFactor = FactorManager.readQuietSyncFactorsFromPreferences();
        Log.d(TAG, "syncFactor");
        Log.d(TAG, syncFactor.toString());
        
        
        // Both bounds are inclusive: with an after-hour of 22 and a before-hour of 7, 22:00 (22.0)
        // and 7:00 (7.0) are both blocked, while 7:01 (about 7.02) passes.
        if (currentTime >= syncFactor.getBackgroundModeDoNotSyncAfterHour() || 
                currentTime <= syncFactor.getBackgroundModeDoNotSyncBeforeHour()) {
            Log.d(TAG, String.format("[NOT SYNC] Background is in sleep time: current: %f", currentTime));
            return false;
        }

        //check if background sync is enable
        if (syncFactor.getBackgroundSyncDisabled() == 1) {
            Log.d(TAG, "[NOT SYNC] Background sync was disabled");
            return false;
        }
        
        //check if user sync more than maximum
        BackgroundSyncHistoryData.resetStartTimestampOfToday();
        float maximumSyncTimesPerDay = syncFactor.getBackgroundSyncMaximumTimesPerDay();
        // Strict greater-than: with a maximum of 5, a count of exactly 5 still passes.
        if (BackgroundSyncHistoryData.getNumberOfTodayQuietSync() > maximumSyncTimesPerDay) {
            Log.d(TAG, "[NOT SYNC] Number of today background quiet sync is more than " + maximumSyncTimesPerDay);
            return false;
        }
        
        long currentTimestampSeconds = DateUtil.getCurrentTimeInSeconds();
        //check time interval between last sync failed and now
        long lastSuccessfulTimestamp = BackgroundSyncHistoryData.getLastQuietSyncSuccessfulTimestamp();
        long lastFailedTimestamp = BackgroundSyncHistoryData.getLastQuietSyncFailedTimestamp();
        // Equal timestamps count as success, so no back-off applies.
        boolean isLastSyncSucceed = lastSuccessfulTimestamp >= lastFailedTimestamp;
        
        if (!isLastSyncSucceed) {
            // Back-off only after a failure, in seconds: failed at 1000, now 1500 and a minimum of
            // 600 give 500 < 600, so it declines.
            long timeLastSyncFailed = currentTimestampSeconds - lastFailedTimestamp;
            if (timeLastSyncFailed < syncFactor.getBackgroundSyncMinimumTimeIntervalAfterSyncFailed()) {
                Log.d(TAG, "[NOT SYNC] time from last sync failed is too small " + maximumSyncTimesPerDay);
                return false;
            }
        }      
      
        return true;
	}
	
	/**
	 * Below the progress threshold it always returns true with BG_SYNC_TOO_MANY_FILES; at or above
	 * it, it appends the five-minute step count to stringBuffer and returns true with
	 * BG_SYNC_WHEN_USER_ACTIVE only for 120 or more steps. When it returns false, stopReason is
	 * left unchanged. E.g. progress 0.2 stops; 0.5 with 150 steps stops; 0.5 with 40 continues.
	 */
	public static boolean shouldStopSyncing(float syncProgress, 
	        SyncResult result,
	        StringBuffer stringBuffer,
	        MutableWrapper<Integer> stopReason) {
	    if (syncProgress >= SYNC_PROGRESS_THRESHOLD) {
	        int steps = calculateStepsInLastFiveMins(result);
	        stringBuffer.append(String.format("steps in last 5 mins = %d", steps));
	        
	        if (steps >= NUMBER_OF_STEPS_REJECT_SYNCING) {
	            // stopped because the user is walking
	            stopReason.mValue = SyncFailureOptions.BG_SYNC_WHEN_USER_ACTIVE;
	            return true;
	        }
	        
        } else {
            // stopped because the device is nearby
            stopReason.mValue = SyncFailureOptions.BG_SYNC_TOO_MANY_FILES;
            return true;
        }
         
	    return false;
	}
	
	/**
	 * Shared by start and stop so that cancel matches the PendingIntent that start registered.
	 */
	private static int getRequestCodeForBackgroundSync() {
	    return 1234567;
	}
	
    /**
     * Cancels the repeating alarm and sets it again, so the interval now in preferences is used.
     */
    public static void rescheduleBackgroundSyncing(Context context) {
        Log.d(TAG, "Interval changed, reschedule background syncing");
        stopSchedulingBackgroundSyncing(context);
        startSchedulingBackgroundSyncing(context);
    }
    
    /**
     * Enables the boot receiver component persistently; DONT_KILL_APP keeps the app's process
     * alive while the setting changes.
     */
    public static void startReceiveBootEvent(Context context) {
        Log.d(TAG, "Start scheduling boot event");
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
	
	public static void startSchedulingBackgroundSyncing(Context context) {
        Log.d(TAG, "Start scheduling background sync");
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(PrometheusApplication.getContext(), AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.ACTION_BACKGROUND_SYNC, AlarmReceiver.ACTION_BACKGROUND_SYNC);
        
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, 
                getRequestCodeForBackgroundSync(), 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        QuietSyncFactor syncFactor = FactorManager.readQuietSyncFactorsFromPreferences();
        // The first trigger is now and repeats follow every minimum interval, given in seconds and
        // converted to milliseconds (e.g. 3600 gives 3,600,000); inexact repeating lets the system
        // shift deliveries, and RTC_WAKEUP wakes the device.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 
                1000 * (int)syncFactor.getBackgroundSyncMinimumTimeInterval(), 
                alarmIntent);
	}
	
    public static void stopSchedulingBackgroundSyncing(Context context) {
        Log.d(TAG, "Stop scheduling background sync");
        
        Intent intent = new Intent(PrometheusApplication.getContext(), AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.ACTION_BACKGROUND_SYNC, AlarmReceiver.ACTION_BACKGROUND_SYNC);
        
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, 
                getRequestCodeForBackgroundSync(), 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches by request code and an equal intent (action, component and data; extras
        // are not compared).
        alarmMgr.cancel(alarmIntent);
    }
	
    /**
     * A different code keeps the midnight PendingIntent apart from the sync alarm's, so neither
     * replaces the other.
     */
    private static int getRequestCodeForMidnightEvent() {
	    return 192837;
	}
    
    
    public static void scheduleMidnightClockAlarm(Context context) {
        Log.d(TAG, "Schedule midnight event");
        Calendar dateNow = Calendar.getInstance();
        Calendar midnightDate = Calendar.getInstance(TimeZone.getDefault());
        // clear() then setting only year, month and day leaves the time at zero, giving today's
        // local midnight; adding one day gives the next one and rolls over the end of a month or
        // year.
        midnightDate.clear();
        midnightDate.set(dateNow.get(Calendar.YEAR), dateNow.get(Calendar.MONTH), dateNow.get(Calendar.DAY_OF_MONTH));
        midnightDate.add(Calendar.DAY_OF_MONTH, 1);
        
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.ACTION_MIDNIGHT_ALARM, AlarmReceiver.ACTION_MIDNIGHT_ALARM);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, 
                getRequestCodeForMidnightEvent(), 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Fires once; each later midnight needs another call.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, midnightDate.getTimeInMillis(), alarmIntent);
    }
}
