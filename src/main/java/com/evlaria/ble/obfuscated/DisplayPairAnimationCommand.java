/*
 * Builds a three-byte request of 2, getOpcode and getMode for the command characteristic, and
 * marks itself completed on any response. It uses the same opcode as the activate command and
 * differs only in the third byte.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DisplayPairAnimationCommand extends BaseCommand {
   public void buildPayload() {
      byte opcode = this.getOpcode();
      byte mode = this.getMode();
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, opcode);
      buffer.put(2, mode);
      this.payload = buffer.array();
   }

   @Override
   public String getName() {
      return "displayPairAnimation";
   }

   public byte getOpcode() {
      return -15;
   }

   public byte getMode() {
      return 5;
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

   public static class DisplayPairAnimationPayload extends EventAnimationMappingCommand.EventAnimationMappingPayload {
      /**
       * These fields hide the same-named fields of the parent payload, so code that holds the
       * parent type sees a separate set of values.
       */
      public short type;
      public short code;
      public long startTime;
      public long endTime;
      public int count;
      public short sequence;
      public long duration;
      public byte[] payload;

      public DisplayPairAnimationPayload(EventAnimationMappingCommand.EventAnimationMappingPayload source) {
         // The parent constructor copies nothing when given null, so the copy of length, status
         // and reason is done here instead.
         super(null);
         if(source != null) {
            this.length = source.length;
            this.status = source.status;
            this.reason = source.reason;
         }

      }
   }
}
