/*
 * Builds the read request for the triple-tap setting and turns the reply into a TripleTapResult.
 * buildRequest fills payload. handleResponse checks the reply code, the opcode and the echoed
 * sub-command, stores the result and sets completed. getResult and toJson read it afterwards.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads whether triple tap is on: request 01 07 03, reply 03 07 03 then 1 (on) or 0 (off).
 */
public class ReadTripleTapCommand extends BaseCommand {
   private TripleTapResult tripleTapResult;

   public static class TripleTapResult {
      public byte status;
      public boolean enabled;
   }

   @Override
   public String getName() {
      return "getTripleTap";
   }

   public byte getOpcode() {
      return 7;
   }

   public byte getSubCommand() {
      return 3;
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
      // Opcode 7 and sub-command 3 give the bytes 01 07 03.
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      TripleTapResult ret = new TripleTapResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      // A failed header check leaves enabled false, so status must be checked before enabled is
      // trusted.
      if(ret.status == 0) {
         // the sub-command is echoed at 2, the value follows it
         if(value.length < 4 || value[2] != this.getSubCommand()) {
            ret.status = 1;
         } else {
            // Any nonzero byte counts as on, not just 1.
            ret.enabled = value[3] != 0;
         }
      }

      this.tripleTapResult = ret;
      this.completed = true;
   }

   public TripleTapResult getResult() {
      return this.tripleTapResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Before a reply arrives the object stays empty.
         if(this.tripleTapResult != null) {
            object.put("result", this.tripleTapResult.status);
            object.put("tripleTap", this.tripleTapResult.enabled);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
