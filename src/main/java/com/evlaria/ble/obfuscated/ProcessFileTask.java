/*
 * Wraps one session log file and its callback as a Runnable, so the log can be read back on
 * whichever thread runs it.
 */
package com.evlaria.ble.obfuscated;

import java.io.File;

class ProcessFileTask implements Runnable {
    final FetchTask.StatusListener statusListener;
    final File file;
    final LogEvent.Callback callback;
    
    ProcessFileTask(FetchTask.StatusListener statusListener, File file, LogEvent.Callback callback)
    {
        this.statusListener = statusListener;
        this.file = file;
        this.callback = callback;
    }

    public void run()
    {
        // The callback gets the file's traces, then its events; a file that does not parse as a
        // session log gives it nothing.
        LogEvent.processFile(file, callback);
    }
}
