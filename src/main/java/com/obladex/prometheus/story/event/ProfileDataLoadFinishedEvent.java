/*
 * Carries no data; its type alone signals that profile data finished loading.
 */
package com.obladex.prometheus.story.event;

public class ProfileDataLoadFinishedEvent {
	public ProfileDataLoadFinishedEvent() {
	}
}
