/*
 * Progress display modes: 1 for text mode, 2 for draw mode.
 */
package com.obladex.prometheus.enums;

public class ProgressModeOptions {
    public final static int TEXT_MODE = 1;
    public final static int DRAW_MODE = 2;
    private ProgressModeOptions() {}
}
