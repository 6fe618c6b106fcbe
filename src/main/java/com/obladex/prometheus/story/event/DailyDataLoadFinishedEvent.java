package com.obladex.prometheus.story.event;

/**
 * Posted when the home days near today have been loaded from the local database. No fields.
 */
public class DailyDataLoadFinishedEvent {
	public DailyDataLoadFinishedEvent() {
	}
}
