package com.obladex.prometheus.domain;

/**
 * Interactors abstract the process of executing different operations outside the UI thread.
 */
public interface Interactor extends Runnable {

    /**
     * Redeclared so interactors can be handed directly to an executor.
     */
    void run();

}
