/*
 * Builds the two-byte points request and decodes the reply into an ActivityPointResult.
 * buildRequest sets the payload before the command is sent. handleResponse checks the reply
 * header, requires four bytes of points after it, stores a new result each time and marks the
 * command completed; getResult and toJson then read that result.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the points the device counts for today: request [0x01, 0x06], reply 03 06 then the points
 * as 32-bit little-endian.
 */
public class ReadActivityPointCommand extends BaseCommand {
   private ActivityPointResult pointResult;

   public static class ActivityPointResult {
      public byte status;
      public long activityPoint;
   }

   @Override
   public String getName() {
      return "getActivityPoint";
   }

   public byte getOpcode() {
      return 6;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public void buildRequest() {
      ByteBuffer buffer = ByteBuffer.allocate(2);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.put(1, this.getOpcode());
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      ActivityPointResult ret = new ActivityPointResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // Two header bytes plus four bytes of points make six; a five-byte reply gives status 1
         // and leaves activityPoint at 0.
         if(value.length < 6) {
            ret.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Bytes 10 27 00 00, read little-endian, give 0x2710, that is 10000.
            ret.activityPoint = ByteUtils.unsignedInt(buffer.getInt(2));
         }
      }

      this.pointResult = ret;
      this.completed = true;
   }

   public ActivityPointResult getResult() {
      return this.pointResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Null before the first reply, which leaves the JSON object empty.
         if(this.pointResult != null) {
            object.put("result", this.pointResult.status);
            object.put("activityPoint", this.pointResult.activityPoint);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
