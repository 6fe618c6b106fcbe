/*
 * Sets the changed flag on each notify, since Observable otherwise skips delivery.
 */
package com.obladex.prometheus.core;

import java.util.Observable;

public class NotificationObservable extends Observable {

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
