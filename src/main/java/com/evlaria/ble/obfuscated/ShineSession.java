/*
 * Collects, under the object's lock, what happened during one connection so that SessionManager
 * can write it out as JSON. reset starts a new segment with a fresh start time, while clear keeps
 * the current segment. isEmpty lets an empty segment be skipped, and toJson takes a snapshot of
 * both lists together with the user id and phone name read at that moment.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.setting.SDKSetting;
import com.obladex.ble.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trace of one device's connection: trace records and unexpected events in the order they
 * came, with the firmware version and model number first seen.
 */
public class ShineSession {
   private String serialNumber;
   private String firmwareVersion;
   private String modelNumber;
   private long startTime;
   private long endTime;
   /**
    * Both lists are guarded by this object's lock, and every method that touches them is
    * synchronized.
    */
   private ArrayList<ScanCommand> traces = new ArrayList<ScanCommand>();
   private ArrayList<UnexpectedEvent> events = new ArrayList<UnexpectedEvent>();

   public ShineSession(String serialNumber) {
      this.serialNumber = serialNumber;
      this.startTime = System.currentTimeMillis();
      // -1 marks an open segment; toJson leaves endTime out until close sets it.
      this.endTime = -1L;
   }

   public synchronized void addTrace(ScanCommand trace) {
      this.traces.add(trace);
   }

   public synchronized void addEvent(UnexpectedEvent event) {
      this.events.add(event);
   }

   /**
    * Drops the records and events; the session keeps its device and start time.
    */
   public synchronized void clear() {
      this.traces.clear();
      this.events.clear();
   }

   /**
    * Starts a new segment: records and events dropped, start time now, no end time.
    */
   public synchronized void reset() {
      this.clear();
      // A new start time also gives a new file name in SessionManager.track (serial_start.json),
      // so the next segment is written to a new file instead of overwriting the last one.
      this.startTime = System.currentTimeMillis();
      this.endTime = -1L;
   }

   public synchronized void close() {
      this.endTime = System.currentTimeMillis();
   }

   public synchronized boolean isEmpty() {
      return this.traces.isEmpty() && this.events.isEmpty();
   }

   public String getSerialNumber() {
      return this.serialNumber;
   }

   public long getStartTime() {
      return this.startTime;
   }

   public String getFirmwareVersion() {
      return this.firmwareVersion;
   }

   public void setFirmwareVersion(String firmwareVersion) {
      this.firmwareVersion = firmwareVersion;
   }

   public String getModelNumber() {
      return this.modelNumber;
   }

   public void setModelNumber(String modelNumber) {
      this.modelNumber = modelNumber;
   }

   public synchronized JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("serialNumber", this.serialNumber);
         object.put("firmwareVersion", this.firmwareVersion);
         object.put("modelNumber", this.modelNumber);
         // The user id and phone name are read when the JSON is built, not when the session
         // started.
         object.put("userId", SDKSetting.getUserId());
         object.put("phone", SystemUtils.getDeviceName());
         // Milliseconds become fractional seconds, so a start time of 1234567 ms is written as
         // 1234.567.
         object.put("startTime", ((double) this.startTime) / 1000d);
         if(this.endTime != -1L) {
            object.put("endTime", ((double) this.endTime) / 1000d);
         }
         JSONArray traceArray = new JSONArray();
         for(ScanCommand trace : this.traces) {
            traceArray.put(trace.toJson());
         }
         object.put("traces", traceArray);
         JSONArray eventArray = new JSONArray();
         for(UnexpectedEvent event : this.events) {
            eventArray.put(event.toJson());
         }
         object.put("events", eventArray);
      } catch (JSONException e) {
         // When a JSONException is thrown, the fields put before it stay in the returned object.
         e.printStackTrace();
      }
      return object;
   }
}
