/*
 * Names itself and, when eraseHardwareLog is called, sets file handle 16 through the setter
 * inherited from FileCommand.
 */
package com.evlaria.ble.obfuscated;

public class FileEraseHardwareLogCommand extends FileCommand {
   @Override
   public String getName() {
      return "fileEraseHardwareLog";
   }

   public void eraseHardwareLog() {
      super.setFileHandle((short)16);
   }

   public static class FileEraseHardwareLogPayload {
      public byte type;
      public boolean enabled;
   }
}
