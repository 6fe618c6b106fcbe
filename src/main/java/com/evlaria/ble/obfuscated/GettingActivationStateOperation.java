package com.evlaria.ble.obfuscated;

/**
 * Reads the activation state with one ReadActivationStateCommand (01 F1 0B); a nonzero status in
 * the reply fails with state 4.
 */
public class GettingActivationStateOperation extends BleOperation {
   private boolean activationState;

   public GettingActivationStateOperation(Listener listener) {
      super(listener);
   }

   @Override
   public void start() {
      super.start();
      ReadActivationStateCommand command = new ReadActivationStateCommand();
      command.buildRequest();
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
         ReadActivationStateCommand.ActivationResult res = ((ReadActivationStateCommand)command).getResult();
         if(res.status != 0) {
            this.state = 4;
            this.listener.onFailure(this);
            return;
         }
         this.activationState = res.activated;
         this.state = 0;
         this.listener.onSuccess(this);
      }
   }

   public boolean getActivationState() {
      return this.activationState;
   }
}
