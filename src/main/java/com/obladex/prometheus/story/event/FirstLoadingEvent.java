/*
 * Event carrying one flag for whether loading should show; the no-argument constructor leaves it
 * false.
 */
package com.obladex.prometheus.story.event;

public class FirstLoadingEvent {

	private boolean isShowLoaind;

	public FirstLoadingEvent() {

	}

	public FirstLoadingEvent(boolean isShowLoaind) {
		this.isShowLoaind = isShowLoaind;
	}

	public boolean isShowLoaind() {
		return isShowLoaind;
	}

	public void setShowLoaind(boolean isShowLoaind) {
		this.isShowLoaind = isShowLoaind;
	}

}
