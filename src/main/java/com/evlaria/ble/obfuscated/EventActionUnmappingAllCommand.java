/*
 * Sends the fixed three-byte request 2, 11, 48 on the command characteristic and treats any
 * response, whatever its result code, as completion.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EventActionUnmappingAllCommand extends BaseCommand {
   public void buildPayload() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, (byte)11);
      // The absolute puts fill every index, so none of the allocated zeros remain; the second byte
      // 11 is the same header byte used by the animation mapping request.
      buffer.put(2, (byte)48);
      this.payload = buffer.array();
   }

   @Override
   public String getName() {
      return "eventActionUnmappingAll";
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
   public int getTimeout() {
      return 0;
   }

   public static class EventActionUnmappingPayload {
      public byte flags;
      public byte opcode;
   }
}
