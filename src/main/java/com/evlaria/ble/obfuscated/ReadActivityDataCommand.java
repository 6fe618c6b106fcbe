package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the oldest activity file (handle 0x0100): 01 00 01 on the file characteristic. The device
 * sends the file as notifications on the data characteristic (3dda0004), then ends with 02 00 01,
 * its status byte and the file length (32-bit little-endian) on the file characteristic. The file
 * starts with its format (16-bit, 17 or 18) and its epoch (32-bit seconds); the records follow.
 */
public class ReadActivityDataCommand extends BaseCommand {
   private static final String DATA_UUID = "3dda0004-957f-7d4a-34a6-74696673696d";
   private ByteArrayOutputStream received = new ByteArrayOutputStream();
   private Result result;

   public static class Result {
      public byte status;
      public short fileFormat;
      public long epoch;
      public byte[] payload;
   }

   @Override
   public String getName() {
      return "getActivityData";
   }

   public short getFileHandle() {
      return (short)256;
   }

   public void start() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.putShort(1, this.getFileHandle());
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   /**
    * Data packets are gathered; the end reply completes the command.
    */
   @Override
   public void handleResponse(String uuid, byte[] value) {
      if(DATA_UUID.equalsIgnoreCase(uuid)) {
         this.received.write(value, 0, value.length);
         return;
      }

      Result r = new Result();
      r.status = checkFirstByte(value, (byte)2);
      if(r.status == 0) {
         byte[] file = this.received.toByteArray();
         if(value.length < 8) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // the end reply names this file, carries no error and counts every byte received
            if(buffer.getShort(1) != this.getFileHandle() || buffer.get(3) != 0
                  || ByteUtils.unsignedInt(buffer.getInt(4)) != file.length || file.length < 6) {
               r.status = 1;
            } else {
               ByteBuffer header = ByteBuffer.wrap(file);
               header.order(ByteOrder.LITTLE_ENDIAN);
               r.fileFormat = header.getShort(0);
               r.epoch = ByteUtils.unsignedInt(header.getInt(2));
               r.payload = Arrays.copyOfRange(file, 6, file.length);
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
            object.put("sequence", this.result.fileFormat);
            object.put("epoch", this.result.epoch);
            object.put("length", this.result.payload != null ? this.result.payload.length : 0);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
