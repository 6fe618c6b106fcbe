package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the status of the activity file (handle 0x0100) once the files are read: 09 00 01. The
 * reply is 0A 00 01, the status byte (0 when the file system is sound), then the stored length
 * (32-bit little-endian), which this command does not use.
 */
public class ReadSyncStatusCommand extends BaseCommand {
   private Result result;

   public static class Result {
      public byte status;
   }

   @Override
   public String getName() {
      return "getSyncStatus";
   }

   public short getFileHandle() {
      return (short)256;
   }

   public void start() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)9);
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
      r.status = checkFirstByte(value, (byte)10);
      if(r.status == 0) {
         if(value.length < 4) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            if(buffer.getShort(1) != this.getFileHandle() || buffer.get(3) != 0) {
               r.status = 1;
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
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
