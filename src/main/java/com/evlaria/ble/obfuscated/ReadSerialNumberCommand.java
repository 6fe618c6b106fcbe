/*
 * Builds the two-byte serial-number request and turns the reply into a SerialNumberResult, which
 * ChangingSerialNumberOperation compares with the number it wrote. buildRequest must run before
 * the command is sent. Each reply replaces the stored result and completes the command.
 */
package com.evlaria.ble.obfuscated;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the serial number: request [0x01, 0x03], reply 03 03 then the ten ASCII characters.
 */
public class ReadSerialNumberCommand extends BaseCommand {
   private SerialNumberResult serialResult;

   public static class SerialNumberResult {
      public byte status;
      public String serialNumber;
   }

   @Override
   public String getName() {
      return "getSerialNumber";
   }

   public byte getOpcode() {
      return 3;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public void buildRequest() {
      this.payload = new byte[]{(byte)1, this.getOpcode()};
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      SerialNumberResult ret = new SerialNumberResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // Two header bytes and ten characters make twelve; a shorter reply gives status 1 and a
         // null serialNumber, and any bytes past index 11 are ignored.
         if(value.length < 12) {
            ret.status = 1;
         } else {
            ret.serialNumber = new String(Arrays.copyOfRange(value, 2, 12), Charset.forName("US-ASCII"));
         }
      }

      this.serialResult = ret;
      this.completed = true;
   }

   public SerialNumberResult getResult() {
      return this.serialResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // Null until a reply has been handled, which leaves the object empty.
         if(this.serialResult != null) {
            object.put("result", this.serialResult.status);
            object.put("serialNumber", this.serialResult.serialNumber);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
