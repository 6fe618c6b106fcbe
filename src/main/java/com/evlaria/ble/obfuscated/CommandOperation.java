package com.evlaria.ble.obfuscated;

/**
 * Base of the operations whose commands all answer alike. A callback for any command but the
 * current one is dropped. Status 1 fails with state 1 while sending and state 2 on the reply,
 * status 2 with state 3; status 3 (rejected before sending) goes to onCommandRejected, a good
 * reply to onCommandDone.
 */
public abstract class CommandOperation extends BleOperation {

   protected CommandOperation(Listener listener) {
      super(listener);
   }

   /**
    * Fails with state 6 unless a subclass goes on without the command.
    */
   protected void onCommandRejected() {
      this.state = 6;
      this.listener.onFailure(this);
   }

   /**
    * The current command answered; by default the operation succeeds.
    */
   protected void onCommandDone(BaseCommand command) {
      this.state = 0;
      this.listener.onSuccess(this);
   }

   @Override
   public void onOperationStatus(BaseCommand command, int status) {
      if(command == null || !command.equals(this.currentOperation)) {
         return;
      }
      super.onOperationStatus(command, status);
      if(status == 1) {
         this.state = 1;
         this.currentOperation = null;
         this.listener.onFailure(this);
      } else if(status == 2) {
         this.state = 3;
         this.currentOperation = null;
         this.listener.onFailure(this);
      } else if(status == 3) {
         this.onCommandRejected();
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
      } else {
         this.onCommandDone(command);
      }
   }
}
