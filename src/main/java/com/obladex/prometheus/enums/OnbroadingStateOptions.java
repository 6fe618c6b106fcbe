package com.obladex.prometheus.enums;

public class OnbroadingStateOptions {


    /**
     * DO_NOT_NEED is 0 and is not final, unlike the other two states.
     */
    public static short DO_NOT_NEED = 0;
    public final static short DO_NOT_CONNECTED = 1;
    public final static short ALREADY_CONNECTED = 2;
	// private OnbroadingStateOptions impossible create instance of this
	private OnbroadingStateOptions() {}
}
