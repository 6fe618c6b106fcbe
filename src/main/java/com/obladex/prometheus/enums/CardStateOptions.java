/*
 * Short-valued card state constants, with DONE fixed at 1.
 */
package com.obladex.prometheus.enums;

public class CardStateOptions {
    public final static short DONE = 1;
    public static short LOADING_GRAPH;
    private CardStateOptions() {}
}
