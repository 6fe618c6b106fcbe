/*
 * Names itself and, when eraseActivity is called, sets file handle 256 through the setter
 * inherited from FileCommand.
 */
package com.evlaria.ble.obfuscated;

public class FileEraseActivityCommand extends FileCommand {
   @Override
   public String getName() {
      return "fileEraseActivity";
   }

   public void eraseActivity() {
      super.setFileHandle((short)256);
   }

   public static class FileEraseActivityPayload {
      public byte code;
      public byte type;
      public short length;
      public long timestamp;
   }
}
