/*
 * Collects the log of one scan: start and stop times, the scan callback's identity, and one JSON
 * entry per device address. addScanResult merges repeated advertisements from an address into its
 * entry. It keeps the newest name, serial number, signal and record and counts the sightings.
 * toJson writes all entries in first-seen order. The mutating and serializing methods are
 * synchronized, so results can be added while another thread serializes the log.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineAdapter;
import com.obladex.ble.util.ByteUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The log of one scan, from startScan to stopScan: every device seen, once per address, with the
 * number of advertisements and the latest signal, serial number and scan record.
 */
public class ScanSession {
   /**
    * Both stay -1 until startScan or stopScan sets them; toJson then writes -0.001.
    */
   private long startTime = -1L;
   private long endTime = -1L;
   private String callback;
   /**
    * Keyed by address in insertion order, so the output lists devices by first sighting.
    */
   private LinkedHashMap<String, JSONObject> results = new LinkedHashMap<String, JSONObject>();

   public synchronized void startScan(ShineAdapter.ShineScanCallback callback) {
      this.startTime = System.currentTimeMillis();
      // Stores the string ByteUtils.identityHashHex gives for the callback rather than the
      // callback itself.
      this.callback = ByteUtils.identityHashHex(callback);
   }

   public synchronized void stopScan(ShineAdapter.ShineScanCallback callback) {
      // Only the end time is recorded.
      this.endTime = System.currentTimeMillis();
   }

   /**
    * serialNumber is null for a device that is not a tracker.
    */
   public synchronized void addScanResult(String name, String address, String serialNumber, int rssi, byte[] scanRecord) {
      JSONObject result = this.results.get(address);
      try {
         if(result == null) {
            result = new JSONObject();
            result.put("address", address);
            // A new entry starts at 0, so the increment below gives 1 for the first sighting.
            result.put("count", 0);
            this.results.put(address, result);
         }
         // Later advertisements overwrite these fields. A null serialNumber removes that key, as
         // JSONObject.put does with null.
         result.put("name", name);
         result.put("serialNumber", serialNumber);
         result.put("rssi", rssi);
         result.put("scanRecord", ByteUtils.toHexString(scanRecord));
         result.put("count", result.getInt("count") + 1);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   public long getStartTime() {
      return this.startTime;
   }

   public synchronized JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("callback", this.callback);
         // Milliseconds become fractional seconds: 1500 gives 1.5.
         object.put("startTime", ((double) this.startTime) / 1000d);
         object.put("endTime", ((double) this.endTime) / 1000d);
         JSONArray array = new JSONArray();
         for(JSONObject result : this.results.values()) {
            array.put(result);
         }
         object.put("results", array);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
