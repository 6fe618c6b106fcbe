package com.obladex.prometheus.domain;

/**
 * Base interface for Use Cases.
 */
public interface UseCase extends Interactor {

    /**
     * Call this method from a UI thread to automatically execute the use case in a background
     * thread.
     */
    void execute();
}
