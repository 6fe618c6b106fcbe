package com.evlaria.ble.obfuscated;

/**
 * Writes the new serial number (SetSerialNumberCommand), then reads it back
 * (ReadSerialNumberCommand). It succeeds only when the device reports the new number; another
 * number or a nonzero reply status fails with state 4.
 */
public class ChangingSerialNumberOperation extends BleOperation {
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

   /**
    * Status 1 fails with state 1, 2 with state 3 and 3 (rejected before sending) with state 6.
    */
   @Override
   public void onOperationStatus(BaseCommand command, int status) {
      if(command == null || !command.equals(this.currentOperation)) {
         return;
      }
      super.onOperationStatus(command, status);
      if(status == 1) {
         this.state = 1;
         this.listener.onFailure(this);
      } else if(status == 2) {
         this.state = 3;
         this.listener.onFailure(this);
      } else if(status == 3) {
         this.state = 6;
         this.listener.onFailure(this);
      }
   }

   @Override
   public void onOperationComplete(BaseCommand command, int status) {
      if(command == null || !command.equals(this.currentOperation)) {
         return;
      }
      super.onOperationComplete(command, status);
      if(status == 1) {
         this.state = 2;
         this.listener.onFailure(this);
      } else if(status == 2) {
         this.state = 3;
         this.listener.onFailure(this);
      } else if(command instanceof SetSerialNumberCommand) {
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
         this.state = 0;
         this.listener.onSuccess(this);
      }
   }
}
