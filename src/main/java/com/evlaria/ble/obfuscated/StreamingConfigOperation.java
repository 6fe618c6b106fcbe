/*
 * Reads two streaming settings from the device in order, the mapped event packet count and then
 * the heartbeat interval, into one configuration object created by the constructor. advance picks
 * the next read from the type of currentOperation. Each accepted completion stores its value and
 * calls advance again. After the heartbeat read, state is 0 and the listener gets onSuccess.
 * Transport errors or a nonzero result code end the run through onFailure with a nonzero state.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineStreamingConfiguration;

public class StreamingConfigOperation extends BleOperation
{
    /**
     * Filled in place; start does not reset it, so values from an earlier run remain until
     * overwritten.
     */
    private ShineStreamingConfiguration streamingConfig;
    
    public interface Listener
    {
        void onSuccess(StreamingConfigOperation operation);
        void onProgress(StreamingConfigOperation operation, float progress);
        void onChunk(StreamingConfigOperation operation, byte[] data, float rate);
    }
    
    public StreamingConfigOperation(BleOperation.Listener listener)
    {
        super(listener);
        
        streamingConfig = new ShineStreamingConfiguration();
    }
    
    /**
     * Any type other than the two reads gives null, which setCurrentOperation reports as a failure
     * with state 6.
     */
    private BaseCommand createOperation(Class<? extends BaseCommand> type)
    {
        BaseCommand result = null;
        
        if (type.equals(ReadStreamingMappedCommand.class))
        {
            result = new ReadStreamingMappedCommand();
            ((ReadStreamingMappedCommand)result).buildRequest();
        }
        else if (type.equals(ReadHeartbeatCommand.class))
        {
            result = new ReadHeartbeatCommand();
            ((ReadHeartbeatCommand)result).buildRequest();
        }
        
        return result;
    }
    
    private void advance()
    {
        BaseCommand command = null;
        
        // A null currentOperation, as at the first start, begins with the mapped-packet read.
        if (currentOperation == null)
        {
            command = createOperation(ReadStreamingMappedCommand.class);
        }
        else if (currentOperation instanceof ReadStreamingMappedCommand)
        {
            command = createOperation(ReadHeartbeatCommand.class);
        }
        else if (currentOperation instanceof ReadHeartbeatCommand)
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
        advance();
    }
    
    @Override
    public void onOperationStatus(BaseCommand command, int status)
    {
        // Ignores events for any command but the one in flight.
        if (command == null || !command.equals(currentOperation))
            return;
        
        super.onOperationStatus(command, status);
        
        // Status 1 and 2 clear currentOperation, so late events for the failed read are dropped
        // and a later start begins again from the first read.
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
        
        // Status 3 skips to the next read without storing a value.
        if (status == 3)
        {
            advance();
        }
    }
    
    
    public ShineStreamingConfiguration getStreamingConfig()
    {
        return streamingConfig;
    }
    
    @Override
    public void onOperationComplete(BaseCommand command, int status)
    {
        if (command == null || !command.equals(currentOperation))
            return;
        
        super.onOperationComplete(command, status);
        
        // These transport failures keep currentOperation set, unlike the status handler.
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
        
        if (command instanceof ReadStreamingMappedCommand)
        {
            ReadStreamingMappedCommand.MappedPacketsResult res = ((ReadStreamingMappedCommand) command).getResult();
            // A nonzero result code fails with state 4 before anything is stored.
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            streamingConfig.mNumberOfMappedEventPackets = res.numberOfMappedEventPackets;
        }
        else if (command instanceof ReadHeartbeatCommand)
        {
            ReadHeartbeatCommand.HeartbeatResult res = ((ReadHeartbeatCommand) command).getResult();
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            streamingConfig.mConnectionHeartbeatInterval = res.heartbeatInterval;
        }
        
        // Called only after a read was accepted; currentOperation still names that read, so
        // advance moves to the next step.
        advance();
    }
}
