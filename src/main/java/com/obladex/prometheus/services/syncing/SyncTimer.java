/*
 * Gives a repeating one-second tick on the main thread: startTimerLooper posts a runnable that
 * passes the current time in milliseconds to delegate.tick and posts itself again 1000 ms later.
 * The loop ends when stopTimerLooper removes it or when the delegate is null at tick time. The
 * phase methods are default stubs that return false or 0.
 */
package com.obladex.prometheus.services.syncing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

public class SyncTimer {
    private static final int TIMER_INTERVAL = 1000;
    protected Handler mainTimerHandler = new Handler(Looper.getMainLooper());
    protected AbstractSyncFlowControllerDelegate delegate;
    protected AbstractShineProvider shineProvider;
    /**
     * Stops itself if the delegate is null when it runs, so clearing the delegate also ends the
     * loop.
     */
    private final Runnable mainTimerRunnable = new Runnable() {
        public void run() {
            if (SyncTimer.this.delegate != null) {
                SyncTimer.this.delegate.tick(Calendar.getInstance().getTimeInMillis());
                SyncTimer.this.mainTimerHandler.postDelayed(SyncTimer.this.mainTimerRunnable, 1000);
                return;
            }
            SyncTimer.this.mainTimerHandler.removeCallbacks(SyncTimer.this.mainTimerRunnable);
        }
    };
    
    public void setDelegate(AbstractSyncFlowControllerDelegate delegate) {
    	this.delegate = delegate;
    }
    
    public void startTimerLooper() {
    	// The first tick runs on the next main-loop pass, not after a delay.
    	this.mainTimerHandler.post(this.mainTimerRunnable);
    }
    public void stopTimerLooper() {
    	this.mainTimerHandler.removeCallbacks(this.mainTimerRunnable);
    }
    
    /**
     * Throws unless exactly num params are given, e.g. checkParams(2, a, b) passes and
     * checkParams(2, a) throws.
     */
    public void checkParams(int num, Object... params) throws IllegalArgumentException {
        if (num < 0 || params == null || params.length != num) {
            throw new IllegalArgumentException();
        }
    }
    
    public boolean executePhase(int phase, Object... params) throws UnexpectedStateException, IllegalArgumentException {
    	return false;
    }
    
    public int getNextPhaseWhenReceivingSucceededCallbackFromSDK(int phase, Bundle result) throws UnexpectedStateException {
    	return 0;
    }
    
    public int getNextPhaseWhenReceivingFailedCallbackFromSDK(int phase, Bundle result) throws UnexpectedStateException {
    	return 0;
    }
    
    public int getNextPhaseWhenTimeout(int phase) throws UnexpectedStateException{
    	return 0;
    }
    public interface AbstractSyncFlowControllerDelegate {
    	 void tick(long timeMillis);
    }
}
