/*
 * Builds the request for the activity file count and decodes the reply into a Result holding
 * status, count and oldest-file epoch. start writes payload. handleResponse checks the reply code,
 * the echoed handle and the device's status byte before it reads any numbers, then sets completed
 * so getResult and toJson can report the result.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks how many activity files (handle 0x0100) the device holds: 05 00 01. The reply is 06 00 01,
 * the status byte, the count (16-bit) and the epoch of the oldest file (32-bit seconds), both
 * little-endian.
 */
public class ReadSyncCountCommand extends BaseCommand {
   private Result result;

   public static class Result {
      public byte status;
      public short totalCount;
      public long originalEpoch;
   }

   @Override
   public String getName() {
      return "getSyncCount";
   }

   public short getFileHandle() {
      // 256 is 0x0100; a little-endian putShort writes it as 00 01 after the opcode byte.
      return (short)256;
   }

   public void start() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)5);
      buffer.putShort(1, this.getFileHandle());
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      Result r = new Result();
      r.status = checkFirstByte(value, (byte)6);
      if(r.status == 0) {
         // Ten bytes cover the code, two handle bytes, the status, two count bytes and four epoch
         // bytes.
         if(value.length < 10) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // A reply for another handle, or a nonzero device status, becomes status 1, and count
            // and epoch stay 0.
            if(buffer.getShort(1) != this.getFileHandle() || buffer.get(3) != 0) {
               r.status = 1;
            } else {
               // Bytes 4 and 5 are read little-endian, so 10 00 gives 16.
               r.totalCount = buffer.getShort(4);
               // unsignedInt widens the 32-bit seconds into a long, so values past 2^31 stay
               // positive.
               r.originalEpoch = ByteUtils.unsignedInt(buffer.getInt(6));
            }
         }
      }

      this.result = r;
      this.completed = true;
   }

   public Result getResult() {
      return this.result;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         if(this.result != null) {
            object.put("result", this.result.status);
            object.put("totalCount", this.result.totalCount);
            object.put("originalEpoch", this.result.originalEpoch);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
