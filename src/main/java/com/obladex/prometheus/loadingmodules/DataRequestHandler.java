/*
 * Queues data requests by key and sends them one at a time on Android Handlers, through
 * DataCacheManager. Foreground requests go through the cache path every 200 ms. Background
 * requests go to the server every 10 seconds. Each queue has its own running flag, so at most one
 * chain of delayed runnables drains it. A chain reschedules itself while its stack is non-empty
 * and clears its flag when the stack is empty.
 */
package com.obladex.prometheus.loadingmodules;

import android.os.Handler;
import android.util.Log;

import com.obladex.prometheus.modelutils.LimitedStack;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataRequestHandler {

    private static final String TAG = "DataRequestHandler";
    /**
     * Both stacks hold at most 30 models; each add and drain step is synchronized on the stack
     * itself.
     */
    private LimitedStack<DataRequestModel> requestStack = new LimitedStack<DataRequestModel>(30);
    private LimitedStack<DataRequestModel> backgroundRequestStack = new LimitedStack<DataRequestModel>(30);
    /**
     * Created with the no-argument Handler constructor, so both handlers post to the Looper of the
     * thread that first calls sharedHandler().
     */
    private Handler threadHandler;
    private Handler backgroundThreadHandler;
    private static final int DELAY_TIME = 200;
    /**
     * Background spacing in milliseconds; three queued background keys are sent at about 10, 20
     * and 30 seconds.
     */
    private static final int ACTIVITY_TAGGED_REQUEST_DELAY_TIME = 10000;
    private static final int STACK_SIZE = 30;
    private static DataRequestHandler sharedHandler = null;
    
    private AtomicBoolean isRunning;
    private AtomicBoolean isBackgroundRunning;
    
    private DataRequestHandler() {
        threadHandler = new Handler();
        backgroundThreadHandler = new Handler();
        isRunning = new AtomicBoolean(false);
        isBackgroundRunning = new AtomicBoolean(false);
    }
    
    public static DataRequestHandler sharedHandler() {
        synchronized (DataRequestHandler.class) {
            if (null == sharedHandler) {
                sharedHandler = new DataRequestHandler();
            }
            return sharedHandler;
        }
    }
    
    private void startSendingBackgroundRequest() {
        isBackgroundRunning.set(true);
        backgroundThreadHandler.postDelayed(sendBackgroundRequestRunnable, ACTIVITY_TAGGED_REQUEST_DELAY_TIME);
    }
    
    /**
     * Sends at most one model per run, then reschedules itself only while models remain. An empty
     * stack ends the chain and lets the next addNewBackgroundRequest start a new one.
     */
    private Runnable sendBackgroundRequestRunnable = new Runnable() {
        
        @Override
        public void run() {
            synchronized (backgroundRequestStack) {
                Log.d(TAG, String.format("run background sync data request, there are %d request in stack", backgroundRequestStack.size()));
                
                DataRequestModel requestModel = backgroundRequestStack.pop();
                if (null != requestModel) {
                    Log.d("LoadingModules", "Background request data from request model " + requestModel.key);
                    DataCacheManager.sharedManager().requestDataFromServer(requestModel);
                }
                
                if (backgroundRequestStack.size() > 0) {
                    backgroundThreadHandler.postDelayed(sendBackgroundRequestRunnable, ACTIVITY_TAGGED_REQUEST_DELAY_TIME);
                } else {
                    isBackgroundRunning.set(false);
                }
            }
        }
    };
    
    private void startSendingRequest() {
        isRunning.set(true);
        threadHandler.postDelayed(sendRequestRunnable, DELAY_TIME);
    }
    
    /**
     * Example: three keys added together are sent at about 200, 400 and 600 ms. The run that
     * empties the stack sets isRunning to false.
     */
    private Runnable sendRequestRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (requestStack) {
                DataRequestModel requestModel = requestStack.pop();
                if (null != requestModel) {
                    Log.d("LoadingModules", "Request data from request model " + requestModel.key);
                    DataCacheManager.sharedManager().requestDataFromCache(requestModel);
                }
                
                if (requestStack.size() > 0) {
                    threadHandler.postDelayed(sendRequestRunnable, DELAY_TIME);
                } else {
                    isRunning.set(false);
                }
            }
        }
    };
    
    public void addBatchRequests(List<DataRequestModel> models) throws Exception {
        throw new Exception("Not implement");
    }
    
    public void addNewBackgroundRequest(long key) {
        DataRequestModel requestModel = DataRequestBuilder.buildModel(key);
        synchronized (backgroundRequestStack) {
            backgroundRequestStack.add(requestModel);
            Log.d("LoadingModules", "Add new background request " + requestModel.key);
        }
        
        // The compareAndSet means only the caller that flips the flag from false starts a chain;
        // later adds just enqueue into the running one.
        if (isBackgroundRunning.compareAndSet(false, true)) {
            Log.d("LoadingModules", "Start sending background request");
            startSendingBackgroundRequest();
        } else {
            Log.d("LoadingModules", "The backgournd handler is running, don't need to start again");
        }
    }
    
    public void addNewRequest(long key) {
        DataRequestModel requestModel = DataRequestBuilder.buildModel(key);
        addNewRequest(requestModel);
    }
    
    /**
     * The model is pushed under the stack lock before the running flag is checked, so a chain that
     * is already scheduled will pick it up.
     */
    public void addNewRequest(DataRequestModel model) {
        synchronized (requestStack) {
            requestStack.add(model);
            Log.d("LoadingModules", "Add new request " + model.key);
        }
        
        if (isRunning.compareAndSet(false, true)) {
            Log.d("LoadingModules", "Start sending request");
            startSendingRequest();
        } else {
            Log.d("LoadingModules", "The handler is running, don't need to start again");
        }
    }
    
    /**
     * Cancels only the pending foreground runnable and leaves queued models in place; the next
     * addNewRequest starts a chain that sends them. The background chain is unaffected.
     */
    public void stopSendingRequest() {
        if (isRunning.get()) {
            threadHandler.removeCallbacks(sendRequestRunnable);
            isRunning.set(false);
        }
    }
}
