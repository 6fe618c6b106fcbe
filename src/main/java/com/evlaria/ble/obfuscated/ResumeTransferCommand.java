package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the device to keep the firmware bytes it already holds: 11 5B 5A, then start, offset, the
 * whole image size and the CRC-32 of firmware[start, offset), each 32-bit little-endian. The
 * device replies 12 5B 5A and a status byte: 0 when its bytes up to offset match (it keeps exactly
 * those), 3 when they do not.
 */
public class ResumeTransferCommand extends BaseCommand {
   private long start;
   private long offset;
   private long total;
   private long crc;
   private ResumeResult result;

   public static class ResumeResult {
      public byte status;
   }

   @Override
   public String getName() {
      return "otaResumeTransfer";
   }

   public void buildRequest(byte[] firmware, long start, long offset, long total) {
      this.start = start;
      this.offset = offset;
      this.total = total;
      CRC32 checksum = new CRC32();
      checksum.update(firmware, ByteUtils.longToInt(start), ByteUtils.longToInt(offset - start));
      this.crc = checksum.getValue();
      ByteBuffer buffer = ByteBuffer.allocate(19);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)17);
      buffer.putShort(1, (short)23131);
      buffer.putInt(3, ByteUtils.longToInt(start));
      buffer.putInt(7, ByteUtils.longToInt(offset));
      buffer.putInt(11, ByteUtils.longToInt(total));
      buffer.putInt(15, (int) this.crc);
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   /**
    * status is the device's byte; 2 for another reply code and 1 for a short reply or another
    * handle.
    */
   @Override
   public void handleResponse(String uuid, byte[] value) {
      ResumeResult r = new ResumeResult();
      r.status = checkFirstByte(value, (byte)18);
      if(r.status == 0) {
         if(value.length < 4) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            r.status = (buffer.getShort(1) != (short)23131) ? (byte)1 : buffer.get(3);
         }
      }

      this.result = r;
      this.completed = true;
   }

   public ResumeResult getResult() {
      return this.result;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("start", this.start);
         object.put("offset", this.offset);
         object.put("total", this.total);
         object.put("crc", this.crc);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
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
