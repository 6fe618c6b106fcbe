package com.obladex.prometheus.enums;

public class HomeStateOptions {
	/**
	 * Home states start at 1; the value 0 matches none of them.
	 */
	public final static short LOADING = 1;
	public final static short PULL_TO_REFRESHING = 2;
	public final static short DONE = 3;
	
	// private HomeStateOptions impossible create instance of this
	private HomeStateOptions() {}
}
