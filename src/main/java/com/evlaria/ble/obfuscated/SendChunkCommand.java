package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Announces one chunk of the firmware file (handle 0x5A5B): 0F 5B 5A, then start, length and the
 * whole image size, each 32-bit little-endian. The device answers twice with 10 5B 5A, a phase
 * byte and its status byte: phase 0 when it is ready for the chunk's bytes on the data
 * characteristic, phase 1 once it has them all. Only the second answer completes the command. A
 * nonzero status (4 when the device gave up waiting for the bytes) ends it at once.
 */
public class SendChunkCommand extends BaseCommand {
   private long offset;
   private long length;
   private long total;
   private ChunkResult result;

   public static class ChunkResult {
      public byte status;
      public byte errorCode;
   }

   @Override
   public String getName() {
      return "otaSendChunk";
   }

   public void buildRequest(long start, long length, long total) {
      this.offset = start;
      this.length = length;
      this.total = total;
      ByteBuffer buffer = ByteBuffer.allocate(15);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)15);
      buffer.putShort(1, (short)23131);
      buffer.putInt(3, ByteUtils.longToInt(start));
      buffer.putInt(7, ByteUtils.longToInt(length));
      buffer.putInt(11, ByteUtils.longToInt(total));
      this.payload = buffer.array();
   }

   public long getOffset() {
      return this.offset;
   }

   public long getLength() {
      return this.length;
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      ChunkResult r = new ChunkResult();
      r.status = checkFirstByte(value, (byte)16);
      if(r.status == 0) {
         if(value.length < 5) {
            r.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            r.errorCode = buffer.get(4);
            if(buffer.getShort(1) != (short)23131 || r.errorCode != 0) {
               r.status = 1;
            } else if(buffer.get(3) == 0) {
               // ready for the bytes: answered, not completed
               this.result = r;
               return;
            }
         }
      }

      this.result = r;
      this.completed = true;
   }

   public ChunkResult getResult() {
      return this.result;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("offset", this.offset);
         object.put("length", this.length);
         object.put("total", this.total);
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
            object.put("errorCode", this.result.errorCode);
            object.put("completed", this.completed);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
