/*
 * Builds the three-byte clock-state request and keeps the raw state byte from the reply in a
 * ClockResult. buildRequest must run before the command is sent. Every reply replaces the stored
 * result and completes the command, and toJson reports the status and the state.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the clock display state: request 01 07 02, reply 03 07 02 then the state byte.
 */
public class ReadClockCommand extends BaseCommand {
   private ClockResult clockResult;

   public static class ClockResult {
      public byte status;
      public byte clockState;
   }

   @Override
   public String getName() {
      return "getClockState";
   }

   public byte getOpcode() {
      return 7;
   }

   public byte getSubCommand() {
      return 2;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public void buildRequest() {
      // This request shares opcode 7 with ReadActivityTaggingCommand; only sub-command 2 tells the
      // two reads apart.
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.put(1, this.getOpcode());
      buffer.put(2, this.getSubCommand());
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      ClockResult ret = new ClockResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // the sub-command is echoed at 2, the value follows it
         if(value.length < 4 || value[2] != this.getSubCommand()) {
            ret.status = 1;
         } else {
            // Stored as the raw signed byte with no range check, so a state of 0x80 or above
            // appears negative in the result and in the JSON.
            ret.clockState = value[3];
         }
      }

      this.clockResult = ret;
      this.completed = true;
   }

   public ClockResult getResult() {
      return this.clockResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Null until a reply has been handled, which gives an empty object.
         if(this.clockResult != null) {
            object.put("result", this.clockResult.status);
            object.put("clockState", this.clockResult.clockState);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
