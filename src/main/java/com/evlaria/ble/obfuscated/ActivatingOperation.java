package com.evlaria.ble.obfuscated;

/**
 * Activates the device with one ActivateCommand (02 F1 0B).
 */
public class ActivatingOperation extends CommandOperation {

   public ActivatingOperation(Listener listener) {
      super(listener);
   }

   @Override
   public void start() {
      super.start();
      ActivateCommand command = new ActivateCommand();
      command.buildPayload();
      this.setCurrentOperation(command);
   }
}
