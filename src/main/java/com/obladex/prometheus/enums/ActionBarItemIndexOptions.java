/*
 * Integer indexes 0 to 5 identifying action bar items such as sync, menu, date choice, debug and
 * graph change, held as static constants.
 */
package com.obladex.prometheus.enums;

public class ActionBarItemIndexOptions {
    public final static int MANUAL = 0;
    public final static int SYNC = 1;
    public final static int MENU = 2;
    public final static int CHOOSE_DATE = 3;
    public final static int DEBUG = 4;
    public final static int CHANGE_GRAPH = 5;
    // private ActionBarItemIndexOptions impossible create instance of this
	private ActionBarItemIndexOptions() {}
}
