/*
 * Carries one Goal in a public field, which is null until assigned.
 */
package com.obladex.prometheus.event;

import com.obladex.prometheus.models.Goal;

public class LoadSleepDataFinishedEvent {
    public Goal goal;
}
