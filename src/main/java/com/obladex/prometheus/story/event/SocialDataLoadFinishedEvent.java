/*
 * Carries no data; its type alone signals that social data finished loading.
 */
package com.obladex.prometheus.story.event;

public class SocialDataLoadFinishedEvent {
	public SocialDataLoadFinishedEvent() {
	}
}
