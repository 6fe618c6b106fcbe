package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays an animation in answer to a button event: 02 F1 06, the animation code, then the override
 * code. Like the pair animation (F1 05) the write is the whole exchange.
 */
public class ButtonAnimationCommand extends BaseCommand {
   private short target;
   private short override;

   @Override
   public String getName() {
      return "buttonAnimation";
   }

   public byte getOpcode() {
      return -15;
   }

   public byte getMode() {
      return 6;
   }

   public void setAnimation(short target, short override) {
      this.target = target;
      this.override = override;
      this.payload = new byte[]{(byte)2, this.getOpcode(), this.getMode(), ByteUtils.toByte(target), ByteUtils.toByte(override)};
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
         object.put("target", this.target);
         object.put("override", this.override);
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
