package com.obladex.prometheus.enums;

/**
 * Integer indexes 0 to 4 for action bar items: manual, date type change, graph type, debug and day
 * pick.
 */
public class EvlariaXActionBarItemIndexOptions {
    public static int MANUAL = 0;
    public final static int CHANGE_DATE_TYPE = 1;
    public final static int GRAPH_TYPE = 2;
    public final static int DEBUG      = 3;
    public final static int DAYPICK    = 4;


	// private EvlariaXActionBarItemIndexOptions impossible create instance of this
	private EvlariaXActionBarItemIndexOptions() {}
}
