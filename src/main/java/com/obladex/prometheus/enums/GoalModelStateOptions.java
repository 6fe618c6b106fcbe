package com.obladex.prometheus.enums;

public class GoalModelStateOptions {
	/**
	 * Goal model states; DONE is 1, so a zero value matches neither state.
	 */
	public final static short DONE = 1;
    public final static short SERVER_LOADING = 2;
	// private GoalModelStateOptions impossible create instance of this
	private GoalModelStateOptions() {}
}
