/*
 * Sends a two-byte version request and unpacks the reply into major, minor and build numbers.
 * buildRequest fills payload. handleResponse checks reply code 3 and opcode 1, needs six bytes
 * before reading, stores a VersionResult and sets completed. getResult and toJson read it
 * afterwards.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the configuration version: request [0x01, 0x01], reply 03 01 major minor build (16-bit
 * little-endian).
 */
public class ReadVersionCommand extends BaseCommand {
   private VersionResult versionResult;

   public static class VersionResult {
      public byte status;
      public short majorVersion;
      public short minorVersion;
      public int buildNumber;
   }

   @Override
   public String getName() {
      return "getVersion";
   }

   public byte getOpcode() {
      return 1;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public void buildRequest() {
      ByteBuffer buffer = ByteBuffer.allocate(2);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.put(1, this.getOpcode());
      // There is no sub-command byte, so payload is just 01 01.
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      VersionResult ret = new VersionResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // Six bytes hold the code, the opcode, major, minor and two build bytes. A shorter reply
         // sets status 1 and leaves every number 0.
         if(value.length < 6) {
            ret.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Single bytes are read unsigned, so 0xFF gives major 255.
            ret.majorVersion = ByteUtils.unsignedByte(buffer.get(2));
            ret.minorVersion = ByteUtils.unsignedByte(buffer.get(3));
            // Build is read little-endian and unsigned: bytes 2C 01 give 300, and FF FF gives
            // 65535 rather than -1.
            ret.buildNumber = ByteUtils.unsignedShort(buffer.getShort(4));
         }
      }

      this.versionResult = ret;
      this.completed = true;
   }

   public VersionResult getResult() {
      return this.versionResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         if(this.versionResult != null) {
            object.put("result", this.versionResult.status);
            object.put("majorVersion", this.versionResult.majorVersion);
            object.put("minorVersion", this.versionResult.minorVersion);
            object.put("buildNumber", this.versionResult.buildNumber);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
