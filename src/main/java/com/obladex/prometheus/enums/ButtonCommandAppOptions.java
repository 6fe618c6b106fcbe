/*
 * Integer codes 1 and 2 for the apps tied to button commands.
 */
package com.obladex.prometheus.enums;

public class ButtonCommandAppOptions {

    public final static int YO = 1;
    public final static int SPOTIFY = 2;
}
