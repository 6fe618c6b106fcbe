/*
 * Carries no data; its type alone signals that global stats finished loading.
 */
package com.obladex.prometheus.story.event;

public class GlobalStatsLoadFinishEvent {
	public GlobalStatsLoadFinishEvent() {
	}
}
