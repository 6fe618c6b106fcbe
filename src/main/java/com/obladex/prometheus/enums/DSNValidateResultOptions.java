package com.obladex.prometheus.enums;

public class DSNValidateResultOptions {

    /**
     * DEFAULT is 0; the other results name the next step for the user.
     */
    public final static int DEFAULT = 0;
    public final static int GET_NEW_SN_AND_LINK = 1;
    public final static int CONTACT_TO_CS = 2;
	// private DSNValidateResultOptions impossible create instance of this
	private DSNValidateResultOptions() {}
}
