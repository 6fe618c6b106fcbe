package com.obladex.prometheus.enums;

/**
 * Codes skip 0x01 and 0x03, so the numbering from HIT_GOAL to STREAK is not contiguous.
 */
public class TimelineItemNotableEventTypeOptions {

    // %s has accomplished %d steps
    public static final int HIT_GOAL = 0x02;

    // %s accomplished %d steps
    public static final int KILL_GOAL = 0x04;

    // %s has accomplished %d steps yesterday
    public static final int BEST_DAY = 0x05;

    // %s accomplished %.1fx their daily goal
    public static final int CRUSH_GOAL = 0x06;

    // this week you accomplished %d steps, a new personal best! last week you were at %d
    public static final int STREAK = 0x07;
}
