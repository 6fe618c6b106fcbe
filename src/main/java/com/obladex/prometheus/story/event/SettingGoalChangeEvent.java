/*
 * Carries no data; its type alone signals that a goal setting changed.
 */
package com.obladex.prometheus.story.event;

public class SettingGoalChangeEvent {

	public SettingGoalChangeEvent() {
	}
}
