/*
 * Receives each batched list of key paths CommonData marked changed.
 */
package com.obladex.prometheus.core;

import java.util.List;

public interface CommonDataListener {
    public abstract void notifiedWithChangeOnKeyPath(List<String> keyPathArray);
}
