package com.obladex.prometheus.story.event;

/**
 * Posted when the first weekly and monthly summary data are ready. No fields.
 */
public class SummaryDataInitialFinishedEvent {
	public SummaryDataInitialFinishedEvent() {
	}
}
