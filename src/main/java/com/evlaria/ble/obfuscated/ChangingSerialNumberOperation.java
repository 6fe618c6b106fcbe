package com.evlaria.ble.obfuscated;

/**
 * Writes the new serial number (SetSerialNumberCommand), then reads it back
 * (ReadSerialNumberCommand). It succeeds only when the device reports the new number; another
 * number or a nonzero reply status fails with state 4.
 */
public class ChangingSerialNumberOperation extends CommandOperation {
   private String serialNumber;
   private String oldSerialNumber;

   public ChangingSerialNumberOperation(Listener listener, String newSerialNumber, String oldSerialNumber) {
      super(listener);
      this.serialNumber = newSerialNumber;
      this.oldSerialNumber = oldSerialNumber;
   }

   public String getSerialNumber() {
      return this.serialNumber;
   }

   @Override
   public void start() {
      super.start();
      SetSerialNumberCommand command = new SetSerialNumberCommand();
      command.setSerialNumber(this.serialNumber, this.oldSerialNumber);
      this.setCurrentOperation(command);
   }

   @Override
   protected void onCommandDone(BaseCommand command) {
      if(command instanceof SetSerialNumberCommand) {
         ReadSerialNumberCommand read = new ReadSerialNumberCommand();
         read.buildRequest();
         this.setCurrentOperation(read);
      } else if(command instanceof ReadSerialNumberCommand) {
         ReadSerialNumberCommand.SerialNumberResult res = ((ReadSerialNumberCommand)command).getResult();
         if(res.status != 0 || !this.serialNumber.equals(res.serialNumber)) {
            this.state = 4;
            this.listener.onFailure(this);
            return;
         }
         super.onCommandDone(command);
      }
   }
}
