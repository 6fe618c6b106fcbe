/*
 * Carries no data; its type alone signals that old data finished loading.
 */
package com.obladex.prometheus.story.event;

public class OldDataLoadFinishedEvent {
	public OldDataLoadFinishedEvent() {
	}
}
