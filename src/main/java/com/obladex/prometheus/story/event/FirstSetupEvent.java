/*
 * Carries no data; its type alone is the first-setup signal.
 */
package com.obladex.prometheus.story.event;

public class FirstSetupEvent {

	public FirstSetupEvent() {
	};
}
