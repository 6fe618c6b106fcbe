package com.obladex.prometheus.event;

/**
 * Posted when older days have been loaded. No fields; nothing about the loaded data travels with
 * it.
 */
public class MoreDailyDataLoadFinishEvent {
	public MoreDailyDataLoadFinishEvent() {
	}
}
