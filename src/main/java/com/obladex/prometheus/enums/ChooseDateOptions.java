package com.obladex.prometheus.enums;

public class ChooseDateOptions {

    /**
     * Date choices start at 1, so 0 matches none of them.
     */
    public final static int TODAY = 1;
    public final static int YESTERDAY = 2;
    public final static int SPECIFIC_DATE = 3;
    public final static int WORLD = 4;
	// private ChooseDateOptions impossible create instance of this
	private ChooseDateOptions() {}
}
