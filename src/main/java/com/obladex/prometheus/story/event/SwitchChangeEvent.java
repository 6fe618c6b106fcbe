/*
 * Carries no data; its type alone signals that a switch changed.
 */
package com.obladex.prometheus.story.event;

public class SwitchChangeEvent {

	public SwitchChangeEvent() {

	}
}
