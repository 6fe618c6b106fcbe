/*
 * Builds the 7-byte set-offset request for the OTA transfer and parses the device's reply into an
 * OffsetResult. buildRequest sets the payload, and handleResponse then fills result and marks the
 * command completed. After that, getResult and toJson report the status and the length. A reply
 * that is too short, echoes the wrong handle or carries a nonzero status byte is reported as
 * status 1 rather than thrown.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the firmware file's end back to at most offset: 0B 5B 5A then the offset (32-bit
 * little-endian). The reply is 0C 5B 5A, the status byte, then the length the device now holds.
 */
public class TransferOffsetCommand extends BaseCommand {
   private long offset;
   private OffsetResult result;

   public static class OffsetResult {
      public byte status;
      public long length;
   }

   @Override
   public String getName() {
      return "otaSetTransferOffset";
   }

   public void buildRequest(long offset) {
      this.offset = offset;
      // Seven bytes: the opcode at 0, the handle at 1–2 and the offset at 3–6; little-endian order
      // sends the short 23131 (0x5A5B) as 5B 5A.
      ByteBuffer buffer = ByteBuffer.allocate(7);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)11);
      buffer.putShort(1, (short)23131);
      buffer.putInt(3, ByteUtils.longToInt(offset));
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      OffsetResult r = new OffsetResult();
      r.status = checkFirstByte(value, (byte)12);
      if(r.status == 0) {
         // Eight bytes is the least a full reply holds: opcode, two handle bytes, status, then
         // four length bytes.
         if(value.length < 8) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The echoed handle must match and the device's status byte at index 3 must be 0;
            // otherwise length stays 0.
            if(buffer.getShort(1) != (short)23131 || buffer.get(3) != 0) {
               r.status = 1;
            } else {
               r.length = ByteUtils.unsignedInt(buffer.getInt(4));
            }
         }
      }

      this.result = r;
      this.completed = true;
   }

   public OffsetResult getResult() {
      return this.result;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("offset", this.offset);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Before handleResponse runs, result is null and the object stays empty.
         if(this.result != null) {
            object.put("result", this.result.status);
            object.put("length", this.result.length);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
