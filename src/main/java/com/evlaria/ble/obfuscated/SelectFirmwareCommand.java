/*
 * Sends the firmware select request and turns the reply into the packet interval in milliseconds.
 * buildRequest fills payload. handleResponse checks reply code 20, the echoed handle and the
 * device status, stores a SelectResult and sets completed. getResult and toJson report it
 * afterwards.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selects the firmware file (handle 0x5A5B) and asks for the packet interval: 13 5B 5A. The reply
 * is 14 5B 5A, the status byte, then the interval in 1.25 ms units (16-bit little-endian); 39
 * gives the default 48.75.
 */
public class SelectFirmwareCommand extends BaseCommand {
   private SelectResult result;

   public static class SelectResult {
      public byte status;
      public double rate;
   }

   @Override
   public String getName() {
      return "otaSelectFirmware";
   }

   public void buildRequest() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)19);
      // 23131 is 0x5A5B, written little-endian as 5B 5A after opcode 19 (0x13).
      buffer.putShort(1, (short)23131);
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      SelectResult r = new SelectResult();
      r.status = checkFirstByte(value, (byte)20);
      if(r.status == 0) {
         // Six bytes cover the code, two handle bytes, the status and two interval bytes.
         if(value.length < 6) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Another handle or a nonzero device status gives status 1 and leaves rate at 0.0.
            if(buffer.getShort(1) != (short)23131 || buffer.get(3) != 0) {
               r.status = 1;
            } else {
               // The interval is read unsigned in 1.25 ms units: bytes 27 00 give 39, and 1.25 ×
               // 39 = 48.75.
               r.rate = 1.25 * ByteUtils.unsignedShort(buffer.getShort(4));
            }
         }
      }

      this.result = r;
      this.completed = true;
   }

   public SelectResult getResult() {
      return this.result;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         if(this.result != null) {
            object.put("result", this.result.status);
            // rate is 0.0 whenever status is nonzero.
            object.put("rate", this.result.rate);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
