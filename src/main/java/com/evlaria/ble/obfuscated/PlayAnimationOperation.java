/*
 * Starts a single pairing-animation command; the default CommandOperation handling ends the
 * operation once that command answers or fails.
 */
package com.evlaria.ble.obfuscated;

/**
 * Plays the pairing animation with one DisplayPairAnimationCommand (02 F1 05).
 */
public class PlayAnimationOperation extends CommandOperation {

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
}
