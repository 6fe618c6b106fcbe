package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the system control event: 02 0B then the event code, where the mapping frame (0x28) and
 * unmap all (0x30) put theirs.
 */
public class SystemControlEventMappingCommand extends BaseCommand {
   private byte eventCode;

   @Override
   public String getName() {
      return "eventMappingSystemControl";
   }

   public void setEventCode(byte eventCode) {
      this.eventCode = eventCode;
      this.payload = new byte[]{(byte)2, (byte)11, eventCode};
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void onResponse(int result) {
      this.completed = true;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("eventCode", ByteUtils.unsignedByte(this.eventCode));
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
