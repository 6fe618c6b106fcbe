/*
 * Runs a single command. The command is built in start, not in the constructor, so the parameters
 * object is read as it stands when the operation starts.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineConnectionParameters;

/**
 * Sends the connection parameters with one SetConnectionParametersCommand (02 02 ...).
 */
public class SettingConnectionParametersOperation extends CommandOperation {
   private ShineConnectionParameters connectionParameters;

   public SettingConnectionParametersOperation(Listener listener, ShineConnectionParameters parameters) {
      super(listener);
      this.connectionParameters = parameters;
   }

   @Override
   public void start() {
      // The base start runs before the command is handed over, the same order the other setting
      // operations keep.
      super.start();
      SetConnectionParametersCommand command = new SetConnectionParametersCommand();
      command.setParameters(this.connectionParameters);
      this.setCurrentOperation(command);
   }

   public ShineConnectionParameters getConnectionParameters() {
      return this.connectionParameters;
   }
}
