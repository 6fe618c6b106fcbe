package com.obladex.prometheus.enums;

public class PageFragmentStateOptions {
    /**
     * NORMAL is 0, so an unset int reads as NORMAL.
     */
    public final static int NORMAL = 0;
    public final static int NO_DATA = 1;

	// private PageFragmentStateOptions impossible create instance of this
	private PageFragmentStateOptions() {}
}
