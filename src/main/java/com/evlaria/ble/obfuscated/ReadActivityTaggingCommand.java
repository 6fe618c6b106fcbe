/*
 * Builds the three-byte tagging request and parses the reply into an ActivityTaggingResult.
 * buildRequest must run before the command is sent. Each reply, good or bad, replaces the stored
 * result and completes the command, and toJson reports it under result and activityTagging.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the activity tagging state: request 01 07 04, reply 03 07 04 then 1 (tagged in) or 0.
 */
public class ReadActivityTaggingCommand extends BaseCommand {
   private ActivityTaggingResult taggingResult;

   public static class ActivityTaggingResult {
      public byte status;
      public boolean enabled;
   }

   @Override
   public String getName() {
      return "getActivityTagging";
   }

   public byte getOpcode() {
      return 7;
   }

   public byte getSubCommand() {
      return 4;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public void buildRequest() {
      // The sub-command lets opcode 7 serve several settings; ReadClockCommand uses the same
      // opcode with sub-command 2.
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.put(1, this.getOpcode());
      buffer.put(2, this.getSubCommand());
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      ActivityTaggingResult ret = new ActivityTaggingResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // the sub-command is echoed at 2, the value follows it
         if(value.length < 4 || value[2] != this.getSubCommand()) {
            ret.status = 1;
         } else {
            // Any nonzero byte counts as enabled and 03 07 04 00 gives false; a reply that echoes
            // sub-command 2 instead is rejected with status 1.
            ret.enabled = value[3] != 0;
         }
      }

      this.taggingResult = ret;
      this.completed = true;
   }

   public ActivityTaggingResult getResult() {
      return this.taggingResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Before the first reply the object stays empty.
         if(this.taggingResult != null) {
            object.put("result", this.taggingResult.status);
            object.put("activityTagging", this.taggingResult.enabled);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
