/*
 * Builds the three-byte heartbeat request and decodes the interval from the reply into a
 * HeartbeatResult. buildRequest must run first to set the payload. handleResponse checks the
 * header and the echoed sub-command, reads the four bytes after them, stores a new result on every
 * reply and completes the command.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the streaming heartbeat interval: request 01 0A 02, reply 03 0A 02 then the interval in
 * milliseconds as 32-bit little-endian.
 */
public class ReadHeartbeatCommand extends BaseCommand {
   private HeartbeatResult heartbeatResult;

   public static class HeartbeatResult {
      public byte status;
      public long heartbeatInterval;
   }

   @Override
   public String getName() {
      return "getHeartbeatInterval";
   }

   public byte getOpcode() {
      return 10;
   }

   public byte getSubCommand() {
      return 2;
   }

   @Override
   public String getUuid() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public void buildRequest() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.put(1, this.getOpcode());
      buffer.put(2, this.getSubCommand());
      this.payload = buffer.array();
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      HeartbeatResult ret = new HeartbeatResult();
      ret.status = checkFirstTwoBytes(value, (byte)3, this.getOpcode());
      if(ret.status == 0) {
         // Three header bytes (03 0A 02) and four interval bytes make seven; a six-byte reply, or
         // one that echoes another sub-command, gives status 1 and an interval of 0.
         if(value.length < 7 || value[2] != this.getSubCommand()) {
            ret.status = 1;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Read at offset 3, after the echoed sub-command: bytes E8 03 00 00 give 0x3E8, that
            // is 1000 ms.
            ret.heartbeatInterval = ByteUtils.unsignedInt(buffer.getInt(3));
         }
      }

      this.heartbeatResult = ret;
      this.completed = true;
   }

   public HeartbeatResult getResult() {
      return this.heartbeatResult;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         // The object stays empty until a reply arrives.
         if(this.heartbeatResult != null) {
            object.put("result", this.heartbeatResult.status);
            object.put("heartbeatInterval", this.heartbeatResult.heartbeatInterval);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }
}
