/*
 * Builds a six-byte write for the command characteristic and completes as soon as the write
 * callback reaches onResponse, so a transport that executes it reports the answer right after
 * sending.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes today's points: 02 06 then the points as 32-bit little-endian. The write is the whole
 * exchange.
 */
public class SetActivityPointCommand extends BaseCommand {
   private long activityPoint;

   @Override
   public String getName() {
      return "setActivityPoint";
   }

   /**
    * Each call rebuilds the whole payload; the stored value is kept only for the trace in
    * toValueJson.
    */
   public void setActivityPoint(long activityPoint) {
      this.activityPoint = activityPoint;
      ByteBuffer buffer = ByteBuffer.allocate(6);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, this.getCommandCode());
      buffer.putInt(2, ByteUtils.longToInt(activityPoint));
      this.payload = buffer.array();
   }

   public byte getCommandCode() {
      return 6;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   /**
    * statusCode is not looked at: completion only marks that no notification follows the write.
    */
   @Override
   public void onResponse(int statusCode) {
      this.completed = true;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("activityPoint", this.activityPoint);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   /**
    * Zero means ShineTransport arms no timeout, which suits a command that completes on the write.
    */
   @Override
   public int getTimeout() {
      return 0;
   }
}
