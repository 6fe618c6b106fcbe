/*
 * Turns a ShineConnectionParameters into the eight-byte command-characteristic write built by
 * setParameters. The command completes on the write callback, and its zero timeout means nothing
 * waits for a notification. toValueJson traces the parameters as given, not as encoded.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the device for new connection parameters: 02 02, then the interval in 1.25 ms units, the
 * latency and the supervision timeout in 10 ms units, each 16-bit little-endian. For example
 * 7.5 ms, 0, 6000 ms gives 02 02 06 00 00 00 58 02.
 */
public class SetConnectionParametersCommand extends BaseCommand {
   private ShineConnectionParameters parameters;

   @Override
   public String getName() {
      return "setConnectionParameters";
   }

   public byte getCommandCode() {
      return 2;
   }

   public void setParameters(ShineConnectionParameters parameters) {
      this.parameters = parameters;
      ByteBuffer buffer = ByteBuffer.allocate(8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, this.getCommandCode());
      // Rounded to the nearest 1.25 ms unit: 7.5 / 1.25 gives 6, while 31 ms gives 24.8, which
      // rounds to 25 (31.25 ms).
      buffer.putShort(2, ByteUtils.intToShort((int) Math.round(parameters.getConnectionInterval() / 1.25)));
      buffer.putShort(4, ByteUtils.intToShort(parameters.getConnectionLatency()));
      // Integer division drops any remainder below 10 ms, so 6005 ms gives 600, the same as 6000
      // ms.
      buffer.putShort(6, ByteUtils.intToShort(parameters.getSupervisionTimeout() / 10));
      this.payload = buffer.array();
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void onResponse(int statusCode) {
      this.completed = true;
   }

   /**
    * setParameters must have run first, because parameters stays null until then.
    */
   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("connectionInterval", this.parameters.getConnectionInterval());
         object.put("connectionLatency", this.parameters.getConnectionLatency());
         object.put("supervisionTimeout", this.parameters.getSupervisionTimeout());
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
