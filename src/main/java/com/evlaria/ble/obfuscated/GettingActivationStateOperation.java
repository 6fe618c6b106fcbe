/*
 * Runs one activation-state read and keeps the device's answer for getActivationState.
 * CommandOperation handles send and reply failures, and this class turns an error status in the
 * reply into state 4.
 */
package com.evlaria.ble.obfuscated;

/**
 * Reads the activation state with one ReadActivationStateCommand (01 F1 0B); a nonzero status in
 * the reply fails with state 4.
 */
public class GettingActivationStateOperation extends CommandOperation {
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

   @Override
   protected void onCommandDone(BaseCommand command) {
      // The cast holds because start sets only a ReadActivationStateCommand as current, and
      // CommandOperation drops callbacks for any other command.
      ReadActivationStateCommand.ActivationResult res = ((ReadActivationStateCommand)command).getResult();
      if(res.status != 0) {
         this.state = 4;
         this.listener.onFailure(this);
         return;
      }
      // activationState keeps its false default until a read succeeds.
      this.activationState = res.activated;
      super.onCommandDone(command);
   }

   public boolean getActivationState() {
      return this.activationState;
   }
}
