/*
 * Carries no data; its type alone signals that the friend list changed.
 */
package com.obladex.prometheus.story.event;

public class FriendListChangeEvent {

	public FriendListChangeEvent() {
	}
}
