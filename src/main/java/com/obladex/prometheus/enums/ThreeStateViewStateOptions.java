/*
 * Two view states, normal and animating, numbered 1 and 2 rather than from 0.
 */
package com.obladex.prometheus.enums;

public class ThreeStateViewStateOptions {

    public static final int NORMAL = 0x1;

    public static final int ANIMATING = 0x2;

    private ThreeStateViewStateOptions() {

    }
}
