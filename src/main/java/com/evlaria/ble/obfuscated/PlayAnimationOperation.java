package com.evlaria.ble.obfuscated;

/**
 * Plays the pairing animation with one DisplayPairAnimationCommand (02 F1 05).
 */
public class PlayAnimationOperation extends BleOperation {

   public PlayAnimationOperation(Listener listener) {
      super(listener);
   }

   @Override
   public void start() {
      super.start();
      DisplayPairAnimationCommand command = new DisplayPairAnimationCommand();
      command.buildPayload();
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
      } else {
         this.state = 0;
         this.listener.onSuccess(this);
      }
   }
}
