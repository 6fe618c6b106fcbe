/*
 * Builds the three-byte read request for the number of mapped event packets and turns the device's
 * reply into a MappedPacketsResult. buildRequest fills payload before sending. handleResponse
 * checks the reply header, stores the result and sets completed. Only after that do getResult and
 * toJson see a non-null result.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads how many mapped event packets the device streams: request 01 0A 01, reply 03 0A 01 then the count byte.
 */
public class ReadStreamingMappedCommand extends BaseCommand {
   /**
    * Null until handleResponse runs; toJson writes an empty object until then.
    */
   private MappedPacketsResult mappedResult;

   public static class MappedPacketsResult {
      public byte status;
      public int numberOfMappedEventPackets;
   }

   @Override
   public String getName() {
      return "getNumberOfMappedEventPackets";
   }

   public byte getOpcode() {
      return 10;
   }

   public byte getSubCommand() {
      return 1;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public void buildRequest() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.put(1, this.getOpcode());
      buffer.put(2, this.getSubCommand());
      // Opcode 10 and sub-command 1 give the bytes 01 0A 01. Byte order has no effect on
      // single-byte puts.
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      MappedPacketsResult ret = new MappedPacketsResult();
      // The header check compares the reply code with 3 and the opcode with 10. A nonzero status
      // skips parsing and leaves numberOfMappedEventPackets at 0.
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // the sub-command is echoed at 2, the value follows it
         if(value.length < 4 || value[2] != this.getSubCommand()) {
            ret.status = 1;
         } else {
            // The byte is read unsigned, so 0xC8 counts as 200 rather than -56.
            ret.numberOfMappedEventPackets = ByteUtils.unsignedByte(value[3]);
         }
      }

      this.mappedResult = ret;
      this.completed = true;
   }

   public MappedPacketsResult getResult() {
      return this.mappedResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         if(this.mappedResult != null) {
            object.put("result", this.mappedResult.status);
            object.put("numberOfMappedEventPackets", this.mappedResult.numberOfMappedEventPackets);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
