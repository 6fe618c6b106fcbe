package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the live user input stream (handle 0x8E00): 01 00 8E on the file characteristic. The
 * device then sends each button event as a notification on the data characteristic, one event id
 * per byte, with no end until it closes the stream with 02 00 8E and its status byte, or
 * FetchTask aborts it. There is no reply deadline.
 */
public class Fetcher extends BaseCommand {
   private static final String DATA_UUID = "3dda0004-957f-7d4a-34a6-74696673696d";
   private Listener listener;
   private boolean stopped;
   private byte status;

   public interface Listener {
      void onStatus(int status);
   }

   public Fetcher(Listener listener) {
      this.listener = listener;
   }

   @Override
   public String getName() {
      return "streamUserInputEvents";
   }

   public short getFileHandle() {
      return (short)-29184;
   }

   public void begin() {
      this.stopped = false;
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)1);
      buffer.putShort(1, this.getFileHandle());
      this.payload = buffer.array();
   }

   /**
    * Events that come after this are no longer passed on.
    */
   public synchronized void stop() {
      this.stopped = true;
   }

   @Override
   public String getUuid() {
      return "3dda0003-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public void handleResponse(String uuid, byte[] value) {
      if(DATA_UUID.equalsIgnoreCase(uuid)) {
         for(byte event : value) {
            synchronized(this) {
               if(this.stopped || this.listener == null) {
                  return;
               }
            }
            this.listener.onStatus(ByteUtils.unsignedByte(event));
         }
         return;
      }

      // the device closed the stream
      this.status = checkFirstByte(value, (byte)2);
      if(this.status == 0) {
         this.status = (value.length < 4) ? (byte)1 : value[3];
      }
      this.completed = true;
   }

   @Override
   public JSONObject toJson() {
      JSONObject object = new JSONObject();
      try {
         object.put("result", this.status);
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
