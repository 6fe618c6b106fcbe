/*
 * Builds the three-byte activate request (2, the opcode from getOpcode, 11) for the shared command
 * characteristic, and marks itself completed on any response, whatever its result code.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ActivateCommand extends BaseCommand {
   public void buildPayload() {
      byte opcode = this.getOpcode();
      ByteBuffer buffer = ByteBuffer.allocate(3);
      // Byte order has no effect here, because only single bytes are written.
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, opcode);
      buffer.put(2, (byte)11);
      this.payload = buffer.array();
   }

   @Override
   public String getName() {
      return "activate";
   }

   public byte getOpcode() {
      return -15;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void onResponse(int result) {
      this.completed = true;
   }

   public static class ActivatePayload {
      public byte flags;
      public byte opcode;
   }
}
