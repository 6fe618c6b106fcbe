/*
 * Walks a two-step chain driven by advance. Each call looks at the command that ran last to pick
 * the next step, and when no step is left it sets state 0 and reports onSuccess. A rejected
 * command and a finished one both lead on to the next step, so one refusal does not stop the other
 * field from being written.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineStreamingConfiguration;

/**
 * Writes the streaming configuration: the number of mapped event packets, then the heartbeat
 * interval. A field still at -1 is not written.
 */
public class SettingStreamingConfigOperation extends CommandOperation {
   private ShineStreamingConfiguration streamingConfig;

   public SettingStreamingConfigOperation(Listener listener, ShineStreamingConfiguration streamingConfig) {
      super(listener);
      this.streamingConfig = streamingConfig;
   }

   private void advance() {
      BaseCommand command = null;
      // The mapped count is chosen only while neither command of the chain has run yet; a
      // heartbeat as the current operation also rules it out, so the chain never goes back.
      if(!(this.currentOperation instanceof SetStreamingMappedCommand)
            && !(this.currentOperation instanceof SetHeartbeatCommand)
            && this.streamingConfig.mNumberOfMappedEventPackets >= 0) {
         SetStreamingMappedCommand mapped = new SetStreamingMappedCommand();
         mapped.setNumberOfMappedEventPackets(this.streamingConfig.mNumberOfMappedEventPackets);
         command = mapped;
      } else if(!(this.currentOperation instanceof SetHeartbeatCommand)
            && this.streamingConfig.mConnectionHeartbeatInterval >= 0) {
         SetHeartbeatCommand heartbeat = new SetHeartbeatCommand();
         heartbeat.setHeartbeatInterval(this.streamingConfig.mConnectionHeartbeatInterval);
         command = heartbeat;
      }

      // With both fields at -1, the very first advance reports success without any write.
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
