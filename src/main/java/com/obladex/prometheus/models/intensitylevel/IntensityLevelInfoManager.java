/*
 * Builds the four intensity levels once, when the class loads, and hands out those same shared
 * instances on every lookup, either by level code or as a fixed-order array. The static block
 * fills the cache before either method can run.
 */
package com.obladex.prometheus.models.intensitylevel;

import android.util.SparseArray;

public class IntensityLevelInfoManager {
    /**
     * Maps each int level code to its single shared instance, so any setter call on a returned
     * object changes it for every later caller.
     */
    private static SparseArray<IntensityLevelInfo> cache = new SparseArray();

    static {
        IntensityLevelInfo dormant = new IntensityLevelInfo();
        dormant.setLevel(IntensityLevelInfo.DORMANT);
        dormant.setName("Dormant");
        dormant.setPointPerMinute(0.0f);
        cache.put(IntensityLevelInfo.DORMANT, dormant);

        IntensityLevelInfo mild = new IntensityLevelInfo();
        mild.setLevel(IntensityLevelInfo.MILD);
        mild.setName("Mild");
        mild.setPointPerMinute(2.0f);
        cache.put(IntensityLevelInfo.MILD, mild);

        IntensityLevelInfo moderate = new IntensityLevelInfo();
        moderate.setLevel(IntensityLevelInfo.MODERATE);
        moderate.setName("Moderate");
        moderate.setPointPerMinute(5.0f);
        cache.put(IntensityLevelInfo.MODERATE, moderate);

        IntensityLevelInfo active = new IntensityLevelInfo();
        active.setLevel(IntensityLevelInfo.ACTIVE);
        active.setName("Active");
        // Active earns the same 5 points per minute as Moderate.
        active.setPointPerMinute(5.0f);
        cache.put(IntensityLevelInfo.ACTIVE, active);
    }

    public static IntensityLevelInfo[] allIntensityLevelInfos() {
        // Entries come in ascending level order, Dormant to Active, so index i holds level i + 1.
        IntensityLevelInfo[] allLevelInfos = new IntensityLevelInfo[4];
        allLevelInfos[0] = intensityLevelInfo(IntensityLevelInfo.DORMANT);
        allLevelInfos[1] = intensityLevelInfo(IntensityLevelInfo.MILD);
        allLevelInfos[2] = intensityLevelInfo(IntensityLevelInfo.MODERATE);
        allLevelInfos[3] = intensityLevelInfo(IntensityLevelInfo.ACTIVE);
        return allLevelInfos;
    }

    public static IntensityLevelInfo intensityLevelInfo(int level) {
        // Returns null for any code other than the four level constants.
        return cache.get(level);
    }
}
