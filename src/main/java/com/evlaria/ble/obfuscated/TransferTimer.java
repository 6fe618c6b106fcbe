package com.evlaria.ble.obfuscated;

/**
 * Adapts the delay between OTA data packets to how chunks fare: each cancelled chunk doubles the
 * delay, up to MAX_FACTOR times the base, and each completed chunk halves it again, down to the
 * base.
 */
public class TransferTimer {
   private static final float MAX_FACTOR = 4.0f;
   private static float factor = 1.0f;

   public static synchronized void recordError() {
      factor = Math.min(MAX_FACTOR, factor * 2.0f);
   }

   public static synchronized void recordSuccess() {
      factor = Math.max(1.0f, factor / 2.0f);
   }

   /**
    * rate is the base delay in milliseconds.
    */
   public static synchronized float adjustRate(float rate) {
      return rate * factor;
   }
}
