/*
 * getDefault lazily creates one shared executor. execute hands each non-null runnable to a fixed
 * pool of three daemon threads, and tasks beyond three wait in the pool's queue.
 */
package com.obladex.prometheus.domain;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The background threads the use cases run on.
 */
public class JobExecutor implements Executor {

    private static final int THREAD_COUNT = 3;

    private static JobExecutor sDefault;

    private final ExecutorService mExecutorService;

    private JobExecutor() {
        mExecutorService = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
            // Names the threads JobExecutor-1 to -3; a higher number appears only when the pool
            // replaces a thread that died.
            private int mCount = 0;

            @Override
            public Thread newThread(Runnable runnable) {
                // Daemon threads do not keep the process alive on their own.
                Thread thread = new Thread(runnable, "JobExecutor-" + (++mCount));
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Synchronized so that first calls racing from several threads create only one instance.
     */
    public static synchronized JobExecutor getDefault() {
        if (sDefault == null) {
            sDefault = new JobExecutor();
        }
        return sDefault;
    }

    @Override
    public void execute(Runnable runnable) {
        // Null is rejected with IllegalArgumentException before it reaches the pool.
        if (runnable == null) {
            throw new IllegalArgumentException("Runnable to execute cannot be null");
        }
        mExecutorService.execute(runnable);
    }
}
