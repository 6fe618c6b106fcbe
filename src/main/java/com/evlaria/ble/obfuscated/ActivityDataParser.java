/*
 * Decodes a device activity file into per-kind result lists by walking a byte array with a cursor.
 * parse installs the start timestamp, the data and the cursor, then hands off to a loop for format
 * 17 or format 18. Each loop reads the byte at the cursor: values below 200 are treated as a
 * one-minute activity, and the rest are passed to a reader chosen by record code. Every reader
 * checks that its whole record fits and moves the cursor past it; it may also append to a list and
 * advance the running timestamp, which later records use as their base. A reader that returns
 * false ends the loop, and that false becomes parse's result.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.result.Activity;
import com.obladex.ble.shine.result.BatteryEvent;
import com.obladex.ble.shine.result.SessionEvent;
import com.obladex.ble.shine.result.TapEvent;
import com.obladex.ble.shine.result.TapEventSummary;
import com.obladex.ble.shine.result.ValueEvent;
import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ActivityDataParser {
   /**
    * The result lists are filled in record order and never cleared by parse, so a second parse on
    * the same instance appends to the results of the first call.
    */
   public ArrayList<Activity> activities = new ArrayList<Activity>();
   public ArrayList<TapEvent> tapEvents = new ArrayList<TapEvent>();
   public ArrayList<TapEventSummary> tapEventSummaries = new ArrayList<TapEventSummary>();
   public ArrayList<ValueEvent> valueEvents = new ArrayList<ValueEvent>();
   public ArrayList<BatteryEvent> batteryEvents = new ArrayList<BatteryEvent>();
   public ArrayList<SessionEvent> sessionEvents = new ArrayList<SessionEvent>();
   /**
    * This is the buffer being parsed; parse sets it and every record reader reads it.
    */
   private byte[] data = null;
   /**
    * This is the running time base: activity records advance it by 60 per minute, and a code-204
    * record replaces it outright.
    */
   private long timestamp = 0L;
   /**
    * This is the index of the current record's code byte; every reader leaves it at the next
    * record, or at data.length.
    */
   private int position = 0;
   /**
    * This holds the last value from a code-223 record; while it is 0, format 18 rejects codes 221
    * and 222. parse does not reset it, so it carries over between calls.
    */
   private short sessionState = 0;

   /**
    * Code 225 is a two-byte record whose content is ignored.
    */
   private boolean skipRecord225() {
      // This length guard is shared by every reader: if the record would run past the end, the
      // cursor is parked at data.length and false ends the loop.
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 2 + this.position;
         return true;
      }
   }

   /**
    * This loop runs until the cursor reaches the end or a reader returns false, so the result is
    * true only when the data ends exactly on a record boundary with no rejected or stop record.
    */
   private boolean parseFormat17() {
      boolean ok = true;
      int length = this.data.length;

      while(this.position < length && ok) {
         short code = ByteUtils.unsignedByte(this.data[this.position]);
         // Codes 0-199 are not tags; they are the first data byte of a two-byte activity minute.
         if(code < 200) {
            ok = this.parseActivityMinute17();
         } else {
            switch(code) {
            case 200:
               ok = this.parseEmptyActivity200();
               break;
            case 201:
               ok = this.parseEmptyActivity201();
               break;
            case 202:
               ok = this.parseValueEvent();
               break;
            case 203:
               ok = this.skipRecord203();
               break;
            case 204:
               ok = this.parseTimestamp();
               break;
            case 205:
               ok = this.skipRecord205();
               break;
            case 206:
               ok = this.skipRecord206();
               break;
            case 207:
               ok = this.skipRecord207();
               break;
            case 208:
               ok = this.stopAtRecord208();
               break;
            case 209:
               ok = this.stopAtRecord209();
               break;
            case 210:
               ok = this.parseTapEvent0();
               break;
            case 211:
               ok = this.parseTapSummary0();
               break;
            case 212:
               ok = this.parseTapEvent1();
               break;
            case 213:
               ok = this.parseTapSummary1();
               break;
            case 214:
               ok = this.parseTapEvent2();
               break;
            case 215:
               ok = this.parseTapSummary2();
               break;
            // Unknown codes, which here are 216-219 and 221-255, are skipped as two-byte records;
            // placing the default label before case 220 does not change which case matches.
            default:
               ok = this.skipUnknownRecord();
               break;
            case 220:
               ok = this.parseActivityRecord220();
            }
         }
      }

      return ok;
   }

   /**
    * Format 18 uses the same table as format 17, adds session records 221-225, and decodes minutes
    * with parseActivityMinute18, which can unpack bit fields.
    */
   private boolean parseFormat18() {
      boolean ok = true;
      int length = this.data.length;

      while(this.position < length && ok) {
         short code = ByteUtils.unsignedByte(this.data[this.position]);
         if(code < 200) {
            ok = this.parseActivityMinute18();
         } else {
            switch(code) {
            case 200:
               ok = this.parseEmptyActivity200();
               break;
            case 201:
               ok = this.parseEmptyActivity201();
               break;
            case 202:
               ok = this.parseValueEvent();
               break;
            case 203:
               ok = this.skipRecord203();
               break;
            case 204:
               ok = this.parseTimestamp();
               break;
            case 205:
               ok = this.skipRecord205();
               break;
            case 206:
               ok = this.skipRecord206();
               break;
            case 207:
               ok = this.skipRecord207();
               break;
            case 208:
               ok = this.stopAtRecord208();
               break;
            case 209:
               ok = this.stopAtRecord209();
               break;
            case 210:
               ok = this.parseTapEvent0();
               break;
            case 211:
               ok = this.parseTapSummary0();
               break;
            case 212:
               ok = this.parseTapEvent1();
               break;
            case 213:
               ok = this.parseTapSummary1();
               break;
            case 214:
               ok = this.parseTapEvent2();
               break;
            case 215:
               ok = this.parseTapSummary2();
               break;
            // In this format only 216-219 and 226-255 fall through to the two-byte skip.
            default:
               ok = this.skipUnknownRecord();
               break;
            case 220:
               ok = this.parseActivityRecord220();
               break;
            // Session start and end records are accepted only after a code-223 record has set a
            // nonzero state; otherwise the loop stops with false and the cursor stays on this
            // record.
            case 221:
               if(this.sessionState == 0) {
                  ok = false;
               } else {
                  ok = this.parseSessionEvent0();
               }
               break;
            case 222:
               if(this.sessionState == 0) {
                  ok = false;
               } else {
                  ok = this.parseSessionEvent1();
               }
               break;
            case 223:
               ok = this.parseSessionState();
               break;
            case 224:
               ok = this.skipRecord224();
               break;
            case 225:
               ok = this.skipRecord225();
            }
         }
      }

      return ok;
   }

   /**
    * This reader consumes the code and one following byte, whatever the code was.
    */
   private boolean skipUnknownRecord() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 2 + this.position;
         return true;
      }
   }

   /**
    * Code 200 holds a minute count in its second byte and adds one zero-valued activity spanning
    * that many minutes. For example, a count of 5 at timestamp T gives an activity from T to
    * T+299, and the timestamp becomes T+300. A count of 0 or above 253 returns false without
    * moving the cursor.
    */
   private boolean parseEmptyActivity200() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short minutes = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(minutes >= 1 && minutes <= 253) {
            // The product is at most 253*60 = 15180, so it cannot overflow as an int before it is
            // widened.
            long duration = (long)(minutes * 60);
            Activity activity = new Activity(this.timestamp, duration + this.timestamp - 1L, 0, 0, 10000);
            this.activities.add(activity);
            this.timestamp = duration + this.timestamp;
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Code 201 is decoded exactly like code 200, with the same range check and the same zero-valued
    * activity.
    */
   private boolean parseEmptyActivity201() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short minutes = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(minutes >= 1 && minutes <= 253) {
            long duration = (long)(minutes * 60);
            Activity activity = new Activity(this.timestamp, duration + this.timestamp - 1L, 0, 0, 10000);
            this.activities.add(activity);
            this.timestamp = duration + this.timestamp;
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Code 202 stores its second byte, which must be 1-253, as a value event stamped with the
    * current timestamp; the timestamp itself does not move.
    */
   private boolean parseValueEvent() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short value = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(value >= 1 && value <= 253) {
            ValueEvent valueEvent = new ValueEvent(this.timestamp, value);
            this.valueEvents.add(valueEvent);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   private boolean skipRecord203() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 2 + this.position;
         return true;
      }
   }

   /**
    * Code 204 is ten bytes: the code, one ignored byte, a little-endian 32-bit timestamp at
    * offsets 2-5, and two 16-bit fields at offsets 6-9 that are read and dropped. The new
    * timestamp replaces the running one for all later records.
    */
   private boolean parseTimestamp() {
      if(10 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         // wrap starts the buffer's position at offset position+2, so getInt reads bytes 2-5 of
         // the record.
         ByteBuffer buffer = ByteBuffer.wrap(this.data, 2 + this.position, 8);
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         long newTimestamp = ByteUtils.unsignedInt(buffer.getInt());
         // These two reads only step past the trailing fields; their values are discarded.
         ByteUtils.unsignedShort(buffer.getShort());
         ByteUtils.unsignedShort(buffer.getShort());
         this.timestamp = newTimestamp;
         this.position = 10 + this.position;
         return true;
      }
   }

   /**
    * Codes 205, 206 and 207 are skipped whole, at 6, 4 and 2 bytes respectively.
    */
   private boolean skipRecord205() {
      if(6 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 6 + this.position;
         return true;
      }
   }

   private boolean skipRecord206() {
      if(4 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 4 + this.position;
         return true;
      }
   }

   private boolean skipRecord207() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 2 + this.position;
         return true;
      }
   }

   /**
    * Codes 208 and 209 consume 4 and 6 bytes and then return false even when the record is
    * complete, so either one ends the loop and makes parse return false.
    */
   private boolean stopAtRecord208() {
      if(4 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 4 + this.position;
         return false;
      }
   }

   private boolean stopAtRecord209() {
      if(6 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 6 + this.position;
         return false;
      }
   }

   /**
    * Codes 210, 212 and 214 add a tap event of type 0, 1 or 2 at the current timestamp plus an
    * offset taken from the second byte. Type 0 requires the offset to be 0-59; the other two types
    * apply no upper limit. For example, offset 12 at T gives an event at T+12.
    */
   private boolean parseTapEvent0() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short offset = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(offset >= 0 && offset <= 59) {
            TapEvent tapEvent = new TapEvent(this.timestamp + (long)offset, 0);
            this.tapEvents.add(tapEvent);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Codes 211, 213 and 215 add a summary of type 0, 1 or 2 that holds the second byte as a count,
    * stamped with the current timestamp, which does not advance.
    */
   private boolean parseTapSummary0() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short count = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(count >= 0) {
            TapEventSummary summary = new TapEventSummary(this.timestamp, 0, count);
            this.tapEventSummaries.add(summary);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   private boolean parseTapEvent1() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short offset = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(offset >= 0) {
            TapEvent tapEvent = new TapEvent(this.timestamp + (long)offset, 1);
            this.tapEvents.add(tapEvent);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   private boolean parseTapSummary1() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short count = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(count >= 0) {
            TapEventSummary summary = new TapEventSummary(this.timestamp, 1, count);
            this.tapEventSummaries.add(summary);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   private boolean parseTapEvent2() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short offset = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(offset >= 0) {
            TapEvent tapEvent = new TapEvent(this.timestamp + (long)offset, 2);
            this.tapEvents.add(tapEvent);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   private boolean parseTapSummary2() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short count = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(count >= 0) {
            TapEventSummary summary = new TapEventSummary(this.timestamp, 2, count);
            this.tapEventSummaries.add(summary);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * This is a one-minute activity whose two values are the code byte itself and the byte after
    * it. For example, bytes 40 and 7 at T give an activity from T to T+59 with values 40 and 7,
    * and the timestamp advances to T+60.
    */
   private boolean parseActivityMinute17() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short firstByte = ByteUtils.unsignedByte(this.data[this.position]);
         short secondByte = ByteUtils.unsignedByte(this.data[1 + this.position]);
         Activity activity = new Activity(this.timestamp, this.timestamp + 60L - 1, firstByte, secondByte, 10000);
         this.activities.add(activity);
         this.timestamp = 60L + this.timestamp;
         this.position = 2 + this.position;
         return true;
      }
   }

   /**
    * Code 220 is six bytes: the code, an ignored byte, then two little-endian 16-bit values at
    * offsets 2-5. These become a one-minute activity, so the values can be wider than one byte.
    */
   private boolean parseActivityRecord220() {
      if(6 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         ByteBuffer buffer = ByteBuffer.wrap(this.data, 2 + this.position, 4);
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         int firstValue = ByteUtils.unsignedShort(buffer.getShort());
         int secondValue = ByteUtils.unsignedShort(buffer.getShort());
         Activity activity = new Activity(this.timestamp, this.timestamp + 60L - 1, firstValue, secondValue, 10000);
         this.activities.add(activity);
         this.timestamp = 60L + this.timestamp;
         this.position = 6 + this.position;
         return true;
      }
   }

   /**
    * This is the format 18 one-minute record; it advances the timestamp and cursor like the format
    * 17 minute, but the code byte can select a packed layout.
    */
   private boolean parseActivityMinute18() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short firstByte = ByteUtils.unsignedByte(this.data[this.position]);
         short secondByte = ByteUtils.unsignedByte(this.data[1 + this.position]);
         Activity activity;
         short firstValue;
         short secondValue;
         // Bit 0 of the first byte marks the bit-packed layout.
         if((firstByte & 1) > 0) {
            // In the packed case the first value is bits 1-3 of the first byte and the second
            // value is bits 0-1 of the second byte. The fifth Activity argument is bits 2 and up
            // of the second byte plus bits 4 and up of the first byte shifted left by 6. For
            // example, bytes 53 and 41 give 4, 1 and 10 + (3 << 6) = 202, in place of the 10000
            // that the plain layout passes.
            firstValue = (short)(firstByte & 14);
            secondValue = (short)(secondByte & 3);
            byte secondHigh = (byte)(secondByte >> 2);
            activity = new Activity(this.timestamp, this.timestamp + 60L - 1, firstValue, secondValue, secondHigh + (firstByte >> 4 << 6));
         } else {
            firstValue = firstByte;
            secondValue = secondByte;
            activity = new Activity(this.timestamp, this.timestamp + 60L - 1, firstValue, secondValue, 10000);
         }

         this.activities.add(activity);
         this.timestamp = 60L + this.timestamp;
         this.position = 2 + this.position;
         return true;
      }
   }

   /**
    * Codes 221 and 222 add a session start (type 0) or end event at the current timestamp plus an
    * offset of 0-59 taken from the second byte; any other offset returns false.
    */
   private boolean parseSessionEvent0() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short offset = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(offset >= 0 && offset <= 59) {
            SessionEvent sessionEvent = new SessionEvent(this.timestamp + (long)offset, 0);
            this.sessionEvents.add(sessionEvent);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   private boolean parseSessionEvent1() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short offset = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(offset >= 0 && offset <= 59) {
            SessionEvent sessionEvent = new SessionEvent(this.timestamp + (long)offset, SessionEvent.SESSION_EVENT_TYPE_END);
            this.sessionEvents.add(sessionEvent);
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Code 223 stores its second byte as the session state that gates codes 221 and 222; storing 0
    * blocks those codes again.
    */
   private boolean parseSessionState() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         short state = ByteUtils.unsignedByte(this.data[1 + this.position]);
         if(state >= 0 && state <= 255) {
            this.sessionState = state;
            this.position = 2 + this.position;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Code 224 is a two-byte record that is skipped without being read.
    */
   private boolean skipRecord224() {
      if(2 + this.position > this.data.length) {
         this.position = this.data.length;
         return false;
      } else {
         this.position = 2 + this.position;
         return true;
      }
   }

   /**
    * Returns false for null or empty data without touching any state. For a format other than 17
    * or 18 it still installs the data and timestamp, but reads nothing and returns true.
    */
   public boolean parse(int fileFormat, long startTimestamp, byte[] fileData) {
      boolean result;
      if(fileData != null && fileData.length > 0) {
         this.timestamp = startTimestamp;
         this.data = fileData;
         // Each call restarts the cursor from the first byte.
         this.position = 0;
         if(fileFormat == 17) {
            result = this.parseFormat17();
         } else if(fileFormat == 18) {
            result = this.parseFormat18();
         } else {
            result = true;
         }
      } else {
         result = false;
      }

      return result;
   }
}
