/*
 * Encodes a list of event-to-animation mappings into one request for the command characteristic
 * and reports them back as JSON. setMappings keeps a copy of the array and builds the payload at
 * once: a two-byte header of 2 and 11, followed by eight bytes per mapping. toValueJson reads the
 * stored copy, so setMappings must have run before it is called.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineEventAnimationMapping;
import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAnimationMappingCommand extends BaseCommand {
   private ShineEventAnimationMapping[] mappings;

   /**
    * Each entry is a fixed 0x28 tag byte followed by seven mapping fields, each narrowed through
    * ByteUtils.toByte. The order is button event, connected code and repeat, unconnected code and
    * repeat, then timeout code and repeat.
    */
   private byte[] encodeMapping(ShineEventAnimationMapping mapping) {
      return new byte[]{(byte)0x28, ByteUtils.toByte(mapping.getButtonEventType()), ByteUtils.toByte(mapping.getActiveAndConnectedDefaultAnimationCode()), ByteUtils.toByte(mapping.getActiveAndConnectedDefaultAnimationRepeat()), ByteUtils.toByte(mapping.getUnconnectedDefaultAnimationCode()), ByteUtils.toByte(mapping.getUnconnectedDefaultAnimationRepeat()), ByteUtils.toByte(mapping.getTimeoutAnimationCode()), ByteUtils.toByte(mapping.getTimeoutAnimationRepeat())};
   }

   @Override
   public String getName() {
      return "eventAnimationMapping";
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void onResponse(int result) {
      this.completed = true;
   }

   public void setMappings(ShineEventAnimationMapping[] newMappings) {
      // A null array throws NullPointerException here when its length is read.
      this.mappings = Arrays.copyOf(newMappings, newMappings.length);
      // The buffer is sized exactly for the header plus eight bytes per mapping, so three mappings
      // give 26 bytes and the relative puts fill it completely.
      ByteBuffer buffer = ByteBuffer.allocate(8 * this.mappings.length + 2);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte)2);
      buffer.put((byte)11);
      ShineEventAnimationMapping[] source = newMappings;
      int count = newMappings.length;

      for(int index = 0; index < count; ++index) {
         ShineEventAnimationMapping mapping = source[index];
         buffer.put(this.encodeMapping(mapping));
      }

      this.payload = buffer.array();
   }

   @Override
   public JSONObject toValueJson() {
      JSONObject object = new JSONObject();

      try {
         JSONArray array = new JSONArray();
         ShineEventAnimationMapping[] current = this.mappings;
         int count = current.length;

         for(int index = 0; index < count; ++index) {
            ShineEventAnimationMapping mapping = current[index];
            array.put(mapping.toJSON());
         }

         object.put("mappings", array);
      } catch (JSONException e) {
         // A JSON error is printed, and the object is returned as built so far.
         e.printStackTrace();
      }

      return object;
   }

   @Override
   public int getTimeout() {
      return 0;
   }

   public static class EventAnimationMappingPayload extends FileAbortCommand.FileAbortPayload {
      public short type;
      public short code;
      public long startTime;
      public long endTime;
      public int count;
      public short sequence;
      public long duration;
      public byte[] payload;

      public EventAnimationMappingPayload(FileAbortCommand.FileAbortPayload source) {
         if(source != null) {
            this.length = source.length;
            this.status = source.status;
            this.reason = source.reason;
         }

      }
   }
}
