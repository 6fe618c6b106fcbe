/*
 * Encodes the heartbeat interval as a seven-byte command-characteristic write. Its third byte
 * picks the heartbeat setting inside the streaming frame 02 0A, the same frame
 * SetStreamingMappedCommand uses with 01. The command completes on the write, with no timeout.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the streaming heartbeat interval: 02 0A 02 then milliseconds as 32-bit little-endian.
 */
public class SetHeartbeatCommand extends BaseCommand {
   private long heartbeatInterval;

   @Override
   public String getName() {
      return "setHeartbeatInterval";
   }

   public void setHeartbeatInterval(long interval) {
      this.heartbeatInterval = interval;
      ByteBuffer buffer = ByteBuffer.allocate(7);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, (byte)10);
      buffer.put(2, (byte)2);
      // Bytes 3 to 6 hold the interval, so 1000 ms is sent as E8 03 00 00.
      buffer.putInt(3, ByteUtils.longToInt(interval));
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   /**
    * Completion marks the write as the whole exchange; statusCode is not looked at.
    */
   @Override
   public void onResponse(int statusCode) {
      this.completed = true;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("heartbeatInterval", this.heartbeatInterval);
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
