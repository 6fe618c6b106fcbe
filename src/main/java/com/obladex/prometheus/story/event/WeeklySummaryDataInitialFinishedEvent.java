package com.obladex.prometheus.story.event;

/**
 * Posted when another week of summary data is ready. No fields.
 */
public class WeeklySummaryDataInitialFinishedEvent {
	public WeeklySummaryDataInitialFinishedEvent() {
	}
}
