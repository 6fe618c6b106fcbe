package com.evlaria.ble.obfuscated;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a new serial number: 02 03 then the ten ASCII characters. The write is the whole
 * exchange; the phase reads the number back to see it taken.
 */
public class SetSerialNumberCommand extends BaseCommand {
   private String serialNumber;
   private String oldSerialNumber;

   @Override
   public String getName() {
      return "setSerialNumber";
   }

   public byte getCommandCode() {
      return 3;
   }

   /**
    * The number is sent as its first ten characters, padded with spaces when shorter. The old
    * number is only traced.
    */
   public void setSerialNumber(String serialNumber, String oldSerialNumber) {
      this.serialNumber = serialNumber;
      this.oldSerialNumber = oldSerialNumber;
      byte[] chars = serialNumber.getBytes(Charset.forName("US-ASCII"));
      byte[] buffer = new byte[12];
      buffer[0] = (byte)2;
      buffer[1] = this.getCommandCode();
      for(int i = 0; i < 10; ++i) {
         buffer[2 + i] = (i < chars.length) ? chars[i] : (byte)' ';
      }
      this.payload = buffer;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void onResponse(int statusCode) {
      this.completed = true;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("serialNumber", this.serialNumber);
         object.put("oldSerialNumber", this.oldSerialNumber);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   @Override
   public int getTimeout() {
      return 0;
   }
}
