/*
 * Builds a four-byte command-characteristic write for the mapped-packet count and completes on the
 * write callback. With a zero timeout, nothing waits for a notification.
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes how many mapped event packets the device streams: 02 0A 01 then the count byte.
 */
public class SetStreamingMappedCommand extends BaseCommand {
   private int numberOfMappedEventPackets;

   @Override
   public String getName() {
      return "setNumberOfMappedEventPackets";
   }

   public void setNumberOfMappedEventPackets(int count) {
      this.numberOfMappedEventPackets = count;
      // The cast keeps only the low eight bits: 5 is sent as 05 and 300 as 2C, while the trace
      // still records 300.
      this.payload = new byte[]{(byte)2, (byte)10, (byte)1, (byte)count};
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void onResponse(int statusCode) {
      this.completed = true;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("numberOfMappedEventPackets", this.numberOfMappedEventPackets);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   @Override
   public int getTimeout() {
      return 0;
   }
}
