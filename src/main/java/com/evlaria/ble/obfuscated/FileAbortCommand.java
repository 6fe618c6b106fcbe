/*
 * Builds a three-byte file abort request for the file characteristic, which is a different
 * characteristic from the one the other commands use. It remembers the handle so that toValueJson
 * can report it.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAbortCommand extends BaseCommand {
   private short fileHandle;

   public void buildAbortPayload(short handle) {
      this.fileHandle = handle;
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)7);
      // Writes the handle little-endian at indexes 1-2, so handle 256 gives the bytes 7, 0, 1.
      buffer.putShort(1, handle);
      this.payload = buffer.array();
   }

   @Override
   public String getName() {
      return "fileAbort";
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void onResponse(int result) {
      this.completed = true;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();

      try {
         // The handle is stored as a signed short and passed through ByteUtils.unsignedShort to
         // produce the JSON value.
         object.put("fileHandle", ByteUtils.unsignedShort(this.fileHandle));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return object;
   }

   @Override
   public int getTimeout() {
      return 0;
   }

   public static class FileAbortPayload {
      public short length;
      public byte reason;
      public byte status;
   }
}
