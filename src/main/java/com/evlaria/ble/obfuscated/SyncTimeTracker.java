/*
 * Tracks an offset, in seconds, between device time and wall-clock time across successive syncs;
 * an instance is created only for timestamps at or below a fixed cutoff.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.result.Activity;

import java.util.ArrayList;

public class SyncTimeTracker {
   private long referenceTime = -1L;
   private long lastDeviceTime = -1L;

   private SyncTimeTracker() {
      this.lastDeviceTime = -1L;
      this.referenceTime = System.currentTimeMillis() / 1000L;
   }

   public static boolean isLegacyTimestamp(long timestamp) {
      return timestamp <= 1369008000L;
   }

   public static SyncTimeTracker safeCreate(long timestamp) {
      return isLegacyTimestamp(timestamp) ? new SyncTimeTracker() : null;
   }

   /**
    * For example, with reference 1000, no earlier call, deviceTime 100 and no activities, delta is
    * 900 and the reference stays 1000. A later deviceTime of 50, below the stored 100, gives delta
    * 1000 - 100 = 900 and a new reference of 950.
    */
   public long computeTimeDelta(long deviceTime, ArrayList<Activity> activities) {
      long delta;
      if(deviceTime < this.lastDeviceTime && this.lastDeviceTime != -1L) {
         delta = this.referenceTime - this.lastDeviceTime;
      } else {
         long endTimestamp;
         if(activities != null && activities.size() > 0) {
            endTimestamp = activities.get(activities.size() - 1).mEndTimestamp;
         } else {
            endTimestamp = deviceTime;
         }

         delta = this.referenceTime - endTimestamp;
      }

      this.lastDeviceTime = deviceTime;
      this.referenceTime = delta + deviceTime;
      return delta;
   }
}
