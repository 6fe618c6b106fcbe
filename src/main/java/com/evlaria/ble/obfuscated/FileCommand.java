/*
 * Builds the three-byte erase request for one file handle and turns the device's reply into a
 * Result holding a single status byte. setFileHandle must be called before the command is sent,
 * because it both fills the payload and stores the handle that handleResponse compares with the
 * echoed one. toValueJson reports the requested handle and toJson the latest result.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Erases a file on the device: 03 then the handle little-endian, as FileAbortCommand frames its
 * abort. The device replies 04, the handle, then its status byte (0 when erased).
 */
public class FileCommand extends BaseCommand {
   private short fileHandle;
   private Result result;

   public static class Result {
      public byte status;
   }

   @Override
   public String getName() {
      return "fileErase";
   }

   public void setFileHandle(short handle) {
      this.fileHandle = handle;
      // Little-endian puts the low byte first, so handle 0x0100 gives the payload 03 00 01.
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)3);
      buffer.putShort(1, handle);
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   /**
    * 2 for another reply code, 1 for a short reply, another handle or a nonzero device status.
    */
   @Override
   public void handleResponse(String uuid, byte[] value) {
      Result r = new Result();
      r.status = checkFirstByte(value, (byte)4);
      if(r.status == 0) {
         if(value.length < 4) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The echoed handle is read little-endian at offset 1, so the reply 04 00 01 00
            // matches handle 0x0100 and carries device status 0, and the result stays 0.
            if(buffer.getShort(1) != this.fileHandle || buffer.get(3) != 0) {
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
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         // The handle is a signed short, so it is widened to its unsigned value; 0x8E00 would
         // otherwise print as -29184.
         object.put("fileHandle", ByteUtils.unsignedShort(this.fileHandle));
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Before any reply result is null, and the object stays empty.
         if(this.result != null) {
            object.put("result", this.result.status);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
