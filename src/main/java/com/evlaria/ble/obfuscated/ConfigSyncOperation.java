/*
 * Reads a device's configuration through a fixed chain of seven requests: version, goal, activity
 * point, clock, triple tap, activity tagging and battery level. start creates a fresh
 * DeviceConfig, and advance issues the first request. Each accepted completion copies its values
 * into that holder and calls advance, which picks the next request from the type of the current
 * one. After the battery reading, state becomes 0 and the listener gets onSuccess. Transport
 * errors and nonzero result codes stop the chain with onFailure and a nonzero state.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineConfiguration;

public class ConfigSyncOperation extends BleOperation
{
    /**
     * Filled one step at a time; it holds partial values if the chain fails, and each start
     * replaces it.
     */
    private DeviceConfig result;

    /**
     * The configuration object is created up front so the completion handlers can assign its
     * fields directly.
     */
    public class DeviceConfig extends ShineConfigHolder
    {
        public DeviceConfig()
        {
            this.configuration = new ShineConfiguration();
        }
    }    
    
    public ConfigSyncOperation(Listener listener)
    {
        super(listener);
    }
    
    /**
     * Builds and prepares the request for one step type. Any other type yields null, which
     * setCurrentOperation turns into a failure with state 6.
     */
    private BaseCommand createOperation(Class<? extends BaseCommand> type)
    {
        BaseCommand result = null;
        if (type.equals(ReadVersionCommand.class))
        {
            result = new ReadVersionCommand();
            ((ReadVersionCommand)result).buildRequest();
        }
        else if (type.equals(GoalRequest.class))
        {
            result = new GoalRequest();
            ((GoalRequest)result).buildRequest();
        }
        else if (type.equals(ReadActivityPointCommand.class))
        {
            result = new ReadActivityPointCommand();
            ((ReadActivityPointCommand)result).buildRequest();
        }
        else if (type.equals(ReadClockCommand.class))
        {
            result = new ReadClockCommand();
            ((ReadClockCommand)result).buildRequest();
        }
        else if (type.equals(ReadTripleTapCommand.class))
        {
            result = new ReadTripleTapCommand();
            ((ReadTripleTapCommand)result).buildRequest();
        }
        else if (type.equals(ReadActivityTaggingCommand.class))
        {
            result = new ReadActivityTaggingCommand();
            ((ReadActivityTaggingCommand)result).buildRequest();
        }
        else if (type.equals(BatteryLevelRequest.class))
        {
            result = new BatteryLevelRequest();
            ((BatteryLevelRequest)result).buildRequest();
        }
        
        return result;
    }

    /**
     * Sequencing relies on currentOperation still holding the step that just finished, and a null
     * current command begins at the version read. Example: after ReadClockCommand completes, the
     * next command is ReadTripleTapCommand.
     */
    private void advance()
    {
        BaseCommand command = null;
        
        if (currentOperation == null)
        {
            command = createOperation(ReadVersionCommand.class);
        }
        else if (currentOperation instanceof ReadVersionCommand)
        {
            command = createOperation(GoalRequest.class);
        }
        else if (currentOperation instanceof GoalRequest)
        {
            command = createOperation(ReadActivityPointCommand.class);
        }
        else if (currentOperation instanceof ReadActivityPointCommand)
        {
            command = createOperation(ReadClockCommand.class);
        }
        else if (currentOperation instanceof ReadClockCommand)
        {
            command = createOperation(ReadTripleTapCommand.class);
        }
        else if (currentOperation instanceof ReadTripleTapCommand)
        {
            command = createOperation(ReadActivityTaggingCommand.class);
        }
        else if (currentOperation instanceof ReadActivityTaggingCommand)
        {
            command = createOperation(BatteryLevelRequest.class);
        }
        else if (currentOperation instanceof BatteryLevelRequest)
        {
            state = 0;
            listener.onSuccess(this);
            return;
        }
        
        setCurrentOperation(command);
    }
    
    @Override
    public void start()
    {
        super.start();
        result = new DeviceConfig();
        advance();
    }
    
    @Override
    public void onOperationStatus(BaseCommand command, int status)
    {
        // Events for any command other than the current one, such as a late reply from an earlier
        // step, are ignored.
        if (command == null || !command.equals(currentOperation))
            return;
        
        super.onOperationStatus(command, status);
        
        // Status 1 and 2 clear currentOperation before reporting, so a later event for that
        // command fails the equality check and is dropped.
        if (status == 1)
        {
            state = 1;
            currentOperation = null;
            listener.onFailure(this);
            return;
        }
        
        if (status == 2)
        {
            state = 3;
            currentOperation = null;
            listener.onFailure(this);
            return;
        }      
        
        // Status 3 moves on to the next step without reading a result, so that step's fields are
        // not set by this operation.
        if (status == 3)
        {
            advance();
        }
    }
    
    /**
     * Returns the holder being filled, so a caller reading it before onSuccess sees partial
     * values; it is null before start.
     */
    public DeviceConfig getResult()
    {
        return result;
    }
    
    @Override
    public void onOperationComplete(BaseCommand command, int status)
    {
        if (command == null || !command.equals(currentOperation))
            return;
        
        super.onOperationComplete(command, status);
        
        // Unlike the status handler, these failures leave currentOperation set.
        if (status == 1)
        {
            state = 2;
            listener.onFailure(this);
            return;
        }
        
        if (status == 2)
        {
            state = 3;
            listener.onFailure(this);
            return;
        }
        
        if (command instanceof ReadVersionCommand)
        {
            ReadVersionCommand.VersionResult res = ((ReadVersionCommand) command).getResult();
            // Each step checks its own result code before copying. A nonzero code ends the
            // operation with state 4, and nothing further is copied.
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            result.majorVersion = res.majorVersion;
            result.minorVersion = res.minorVersion;
            result.buildNumber = res.buildNumber;
        }
        else if (command instanceof GoalRequest)
        {
            GoalRequest.GoalResult res = ((GoalRequest)command).getResult();
            if (res.result != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            result.configuration.mGoalValue = res.goal;
        }
        else if (command instanceof ReadActivityPointCommand)
        {
            ReadActivityPointCommand.ActivityPointResult res = ((ReadActivityPointCommand) command).getResult();
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            result.configuration.mActivityPoint = res.activityPoint;
        }
        else if (command instanceof ReadClockCommand)
        {
            ReadClockCommand.ClockResult res = ((ReadClockCommand) command).getResult();
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            result.configuration.mClockState = res.clockState;
        }
        else if (command instanceof ReadTripleTapCommand)
        {
            ReadTripleTapCommand.TripleTapResult res = ((ReadTripleTapCommand) command).getResult();
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            // The boolean flag is stored as a byte: 1 for enabled, 0 for disabled.
            result.configuration.mTripleTapState = (byte)(res.enabled ? 1 : 0);
        }
        else if (command instanceof ReadActivityTaggingCommand)
        {
            ReadActivityTaggingCommand.ActivityTaggingResult res = ((ReadActivityTaggingCommand) command).getResult();
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            result.configuration.mActivityTaggingState = (byte)(res.enabled ? 1 : 0);
        }
        else if (command instanceof BatteryLevelRequest)
        {
            BatteryLevelRequest.BatteryResult res = ((BatteryLevelRequest)command).getResult();
            if (res.result != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            result.configuration.mBatteryLevel = res.batteryLevel;
        }
        
        // Reached only when the step's result was accepted; advance reads the still-current
        // command to choose the next one.
        advance();
    }
}
