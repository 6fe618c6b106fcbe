/*
 * Base for multi-step device operations: a subclass builds each command, hands it to
 * setCurrentOperation, and reacts to the status and completion callbacks for the command it holds.
 * The listener hears each new step and one final outcome.
 */
package com.evlaria.ble.obfuscated;

public abstract class BleOperation
{
    protected BaseCommand currentOperation;
    // -1 until the operation ends, 0 on success, otherwise the reason it stopped
    protected int state;
    
    protected Listener listener;


    
    public class Result
    {
        public short status;
        public short value;
        public long length;
    }
    
    public interface Listener
    {
        void onSuccess(BleOperation operation);
        void onStep(BleOperation operation, BaseCommand newCommand);
        void onFailure(BleOperation operation);
    }

    
    protected BleOperation(Listener listener)
    {
        this.listener = listener;
        this.state = -1;
    }
    
    public void start()
    {
    }
    
    /**
     * A null command means the subclass could not build the next step, so the operation fails with
     * state 6 instead of reporting a step.
     */
    protected void setCurrentOperation(BaseCommand operation)
    {
        if (operation != null)
        {
            currentOperation = operation;
            listener.onStep(this, currentOperation);
        }
        else
        {
            state = 6;
            listener.onFailure(this);
        }
    }
    
    public void onOperationStatus(BaseCommand command, int status)
    {
    }
    
    /**
     * Failure is reported before the current command is cleared.
     */
    public void cancel()
    {
        state = 7;
        listener.onFailure(this);
        currentOperation = null;
    }
    
    public void onOperationComplete(BaseCommand command, int status)
    {
    }
    
    public int getState()
    {
        return state;
    }
}
