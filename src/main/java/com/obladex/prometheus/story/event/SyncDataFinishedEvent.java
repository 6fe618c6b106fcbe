/*
 * Carries no data; its type alone signals that data sync finished.
 */
package com.obladex.prometheus.story.event;

public class SyncDataFinishedEvent {
	public SyncDataFinishedEvent() {
	}
}
