/*
 * Collects counters and settings from one data import and renders them as a text block, which
 * BTLESession puts at the head of an uploaded sync log. Callers fill the public fields directly
 * and set detailActivityLog through importInfo. The calorie and distance factors are read from
 * preferences when each instance is created. toString builds the text by repeated insertion at the
 * front, so the output runs in reverse order of the statements.
 */
package com.obladex.prometheus.services.syncing;

import android.text.TextUtils;

import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.ConnectionParams;
import com.obladex.prometheus.models.DistanceFactor;
import com.obladex.prometheus.models.LongConnectionParams;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.utils.FactorManager;

import java.util.List;

public class ImportDataLog {

    public CalorieFactor calorieFactor;
    public DistanceFactor distanceFactor;
    public ConnectionParams connectionParams;
    public LongConnectionParams longConnectionParams;

    public String date = "";
    public long day = 0;
    public String detailActivityLog;
    public int activities = 0;
    public int preSync = 0;
    public int postSync = 0;
    public int bookmarks = 0;
    public int totalActivityItems = 0;
    public int autoSleepState = 0;
    public int totalPoints = 0;
    public int tagEvents = 0;
    public String initialFwRevision;
    public String fwRevision;

    /**
     * Package-private and null unless set elsewhere in the package; %s prints null as "null".
     */
    List<Long> bookmarksDetail = null;
    List<TagEvent> tagEventDetails = null;

    {
        // Instance initializer that runs for every new object, so each instance starts with the
        // factors stored in preferences at that moment.
        calorieFactor = FactorManager.readCalorieFactorsFromPreferences();
        distanceFactor = FactorManager.readDistanceFactorsFromPreferences();
    }

    /**
     * Keeps only the text form of the import info, not the object.
     */
    public void importInfo(DailySessionImporter.SessionImportInfo ssiInfo) {
        detailActivityLog = ssiInfo.toString();
    }

    @Override
    public String toString() {
        StringBuffer logStr = new StringBuffer();
        // The firmware lines appear only when the revision strings are non-empty, and they end up
        // at the bottom of the block.
        if (!TextUtils.isEmpty(fwRevision)) {
            logStr.insert(0, "----------\n");
            logStr.insert(0, "FIRMWARE INFO\n");
            logStr.insert(0, String.format("Firmware revision: %s\n", fwRevision));
        }
        if (!TextUtils.isEmpty(initialFwRevision)) {
            logStr.insert(0, String.format("Initial firmware revision: %s\n", initialFwRevision));
        }
        logStr.insert(0, "----------\n");
        logStr.insert(0, "IMPORT DATA\n");
        logStr.insert(0, String.format("Day %s, %d: activities: %d, preSync: %d, postSync: %d\n", date, day, activities, preSync, postSync));
        logStr.insert(0, String.format("bookmarks: %d totalActivityItems: %d\n", bookmarks, totalActivityItems));
        logStr.insert(0, String.format("bookmarkTimestamps: %s\n", bookmarksDetail));
        logStr.insert(0, String.format("tags: %d\n", tagEvents));
        logStr.insert(0, String.format("tagEventDetails: %s\n", tagEventDetails));
        logStr.insert(0, FactorManager.stringOf(calorieFactor) + "\n");
        logStr.insert(0, FactorManager.stringOf(distanceFactor) + "\n");
        logStr.insert(0, FactorManager.stringOf(longConnectionParams) + "\n");
        logStr.insert(0, String.format("Activities: total point = %d\n", totalPoints));
        logStr.insert(0, String.format("Auto sleep: %d\n", autoSleepState));
        logStr.insert(0, "----------\n");
        logStr.insert(0, "----------\n");
        logStr.insert(0, detailActivityLog);
        logStr.insert(0, "----------\n");
        logStr.insert(0, FactorManager.stringOf(connectionParams) + "\n");
        return logStr.toString();
    }
}
