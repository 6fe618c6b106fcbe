/*
 * Declares a start and stop lifecycle pair, which EditSessionPresenter uses for bus registration.
 */
package com.obladex.prometheus.presenter;

public interface Presenter {
    public void start();
    public void stop();
}
