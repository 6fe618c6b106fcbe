package com.evlaria.ble.obfuscated;

import java.io.File;

/**
 * Holds a file and a callback so that LogEvent.processFile can run later on whichever thread runs
 * this.
 */
class FetchTask$StatusListener$1 implements Runnable {
    final FetchTask.StatusListener val$listener;
    final File val$file;
    final LogEvent.Callback val$handler;
    
    FetchTask$StatusListener$1(FetchTask.StatusListener statusListener, File file, LogEvent.Callback callback)
    {
        val$listener = statusListener;
        val$file = file;
        val$handler = callback;
    }

    public void run()
    {
        LogEvent.processFile(val$file, val$handler);
    }
}
