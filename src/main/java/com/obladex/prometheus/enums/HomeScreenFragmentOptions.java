/*
 * Integer codes for home screen fragments, numbered 0, 1, 3 and 4.
 */
package com.obladex.prometheus.enums;

public class HomeScreenFragmentOptions {
    public final static int DASHBOARD = 0;
    public final static int SOCIAL = 1;
    public final static int HISTORY = 3;
    public final static int DEFAULT  = 4;
}
