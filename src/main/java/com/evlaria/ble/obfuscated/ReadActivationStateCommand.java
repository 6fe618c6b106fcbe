/*
 * Builds the three-byte activation-state request and parses the reply into an ActivationResult
 * holding a status and a flag. buildRequest must run before the command is sent so that the
 * payload is set. handleResponse stores a fresh result on every reply, even a failing one, and
 * getResult and toJson read it afterwards.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads whether the device is activated: request 01 F1 0B, reply 03 F1 0B then 1 (activated) or 0.
 */
public class ReadActivationStateCommand extends BaseCommand {
   private ActivationResult activationResult;

   public static class ActivationResult {
      public byte status;
      public boolean activated;
   }

   @Override
   public String getName() {
      return "getActivationState";
   }

   public byte getOpcode() {
      // -15 is F1 as a signed byte.
      return -15;
   }

   public byte getSubCommand() {
      return 11;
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
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      ActivationResult ret = new ActivationResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // the sub-command is echoed at 2, the value follows it
         if(value.length < 4 || value[2] != this.getSubCommand()) {
            ret.status = 1;
         } else {
            // Any nonzero byte counts as activated, so 03 F1 0B 01 and 03 F1 0B 02 both give true.
            ret.activated = value[3] != 0;
         }
      }

      this.activationResult = ret;
      this.completed = true;
   }

   public ActivationResult getResult() {
      return this.activationResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Null until the first reply, so toJson then returns an empty object.
         if(this.activationResult != null) {
            object.put("result", this.activationResult.status);
            object.put("activated", this.activationResult.activated);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
