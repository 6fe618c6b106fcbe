/*
 * Builds the 3-byte transfer-status request and turns the reply into a StatusResult, checking it
 * the same way TransferOffsetCommand checks its reply but expecting opcode 10. buildRequest sets
 * the payload, and handleResponse sets result and completed; getResult stays null until then.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads how much of the firmware file (handle 0x5A5B) the device holds: 09 5B 5A. The reply is
 * 0A 5B 5A, the status byte, then the stored length (32-bit little-endian).
 */
public class TransferStatusCommand extends BaseCommand {
   private StatusResult result;

   public static class StatusResult {
      public byte status;
      public long length;
   }

   @Override
   public String getName() {
      return "otaGetTransferStatus";
   }

   public void buildRequest() {
      // Nothing follows the opcode and the handle, so three bytes are enough.
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)9);
      buffer.putShort(1, (short)23131);
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      StatusResult r = new StatusResult();
      r.status = checkFirstByte(value, (byte)10);
      if(r.status == 0) {
         // A reply of 0A 5B 5A 00 10 00 00 00 passes every check and gives length 16; a seven-byte
         // reply gives status 1.
         if(value.length < 8) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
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

   public StatusResult getResult() {
      return this.result;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Left empty while no reply has been handled.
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
