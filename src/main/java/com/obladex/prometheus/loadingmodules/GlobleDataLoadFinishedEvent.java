/*
 * Carries no data: no fields, only a no-argument constructor.
 */
package com.obladex.prometheus.loadingmodules;

public class GlobleDataLoadFinishedEvent {
    public GlobleDataLoadFinishedEvent(){}
}
