/*
 * Short codes for button events and animations, plus two boolean flags for whether an animation
 * has a timeout.
 */
package com.obladex.prometheus.enums;

public class MapEventOptions {
    public final static short EVENT_ID_BUTTON_DOUBLE_PRESS = 20;

    public final static short EVENT_ID_BUTTON_LONG_PRESS = 12;
    public final static short EVENT_ID_BUTTON_TRIPLE_PRESS = 21;
    public final static short EVENT_ID_DOUBLE_PRESS_HOLD = 22;

    /**
     * Animation ids form their own numbering, so 12 means the error animation here but a long
     * press among the event ids.
     */
    public final static short ANIMATION_ID_SUCCESS = 11;
    public final static short ANIMATION_ID_ERROR = 12;
    public final static short ANIMATION_ID_DOUBLE_RECEIVED = 13;
    public final static short ANIMATION_ID_TRIPLE_RECEIVED = 14;
    public final static short ANIMATION_ID_DOUBLE_SUCCESS = 15;
    public final static short ANIMATION_ID_TRIPLE_SUCCESS = 16;

    public final static boolean HAS_TIMEOUT_ANIMATION = true;
    public static boolean NO_TIMEOUT_ANIMATION = false;
}
