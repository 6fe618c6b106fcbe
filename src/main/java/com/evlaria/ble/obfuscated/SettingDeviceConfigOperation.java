package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineConfiguration;

/**
 * Writes the configuration as a chain: goal, activity point, clock state, then triple tap. A field
 * still at -1 (never set) is not written; the battery level and the tagging state are the
 * device's to report and are not written either.
 */
public class SettingDeviceConfigOperation extends CommandOperation {
   private ShineConfiguration configuration;

   public SettingDeviceConfigOperation(Listener listener, ShineConfiguration configuration) {
      super(listener);
      this.configuration = configuration;
   }

   /**
    * The first command after the given one whose field is set, or null after the last.
    */
   private BaseCommand nextCommand(BaseCommand previous) {
      int step = 0;
      if(previous instanceof SetGoalCommand) {
         step = 1;
      } else if(previous instanceof SetActivityPointCommand) {
         step = 2;
      } else if(previous instanceof SetTripleTapCommand) {
         step = 4;
      } else if(previous instanceof SetClockStateCommand) {
         step = 3;
      }

      if(step <= 0 && this.configuration.mGoalValue >= 0) {
         SetGoalCommand command = new SetGoalCommand();
         command.setGoalValue(this.configuration.mGoalValue);
         return command;
      }
      if(step <= 1 && this.configuration.mActivityPoint >= 0) {
         SetActivityPointCommand command = new SetActivityPointCommand();
         command.setActivityPoint(this.configuration.mActivityPoint);
         return command;
      }
      if(step <= 2 && this.configuration.mClockState >= 0) {
         SetClockStateCommand command = new SetClockStateCommand();
         command.setClockState(this.configuration.mClockState);
         return command;
      }
      if(step <= 3 && this.configuration.mTripleTapState >= 0) {
         SetTripleTapCommand command = new SetTripleTapCommand();
         command.setClockState(this.configuration.mTripleTapState);
         return command;
      }
      return null;
   }

   private void advance() {
      BaseCommand command = this.nextCommand(this.currentOperation);
      if(command == null) {
         this.state = 0;
         this.listener.onSuccess(this);
         return;
      }
      this.setCurrentOperation(command);
   }

   @Override
   public void start() {
      super.start();
      this.advance();
   }

   /**
    * Status 3 (rejected before sending) skips to the next field.
    */
   @Override
   protected void onCommandRejected() {
      this.advance();
   }

   @Override
   protected void onCommandDone(BaseCommand command) {
      this.advance();
   }
}
