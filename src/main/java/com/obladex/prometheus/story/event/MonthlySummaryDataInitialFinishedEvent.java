package com.obladex.prometheus.story.event;

/**
 * Posted when another month of summary data is ready. No fields.
 */
public class MonthlySummaryDataInitialFinishedEvent {
	public MonthlySummaryDataInitialFinishedEvent() {
	}
}
