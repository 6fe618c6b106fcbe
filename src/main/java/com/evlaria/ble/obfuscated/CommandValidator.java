package com.evlaria.ble.obfuscated;

/**
 * Checks a request before it is sent. A request goes out as one write, so it needs a target
 * characteristic and a payload of 1 to 20 bytes (the tracker's write size). The firmware version
 * and model number are those read while connecting.
 */
public class CommandValidator {
   private static final int MAX_PAYLOAD = 20;

   public static boolean validate(String firmwareVersion, String modelNumber, BaseCommand command) {
      if(command == null || command.getUuid() == null) {
         return false;
      }
      byte[] payload = command.getPayload();
      return payload != null && payload.length > 0 && payload.length <= MAX_PAYLOAD;
   }
}
