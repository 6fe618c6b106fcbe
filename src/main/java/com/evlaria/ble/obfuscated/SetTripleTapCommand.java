package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the triple tap state with the clock state's frame under sub-command 3: 02 07 03 then 1
 * (on) or 0 (off).
 */
public class SetTripleTapCommand extends SetClockStateCommand {
   @Override
   public String getName() {
      return "setTripleTap";
   }

   @Override
   public byte getSubCommand() {
      return (byte) 3;
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject jsonObject = new JSONObject();
      try {
         jsonObject.put("tripleTapState", this.clockState);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return jsonObject;
   }
}
