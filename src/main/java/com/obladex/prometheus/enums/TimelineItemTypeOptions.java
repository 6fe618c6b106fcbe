package com.obladex.prometheus.enums;

public class TimelineItemTypeOptions {

    // timeline item for activity
    public static final int SESSION_ACTIVE = 0x2;

    // timeline item for sleep
    public static final int SLEEP_SESSION = 0x5;

    // timeline item for time travel
    public static final int TIME_TRAVEL = 0x6;

    public static final int SESSION_INACTIVE = 0x7;

    public static final int SESSION_FOOD = 0x8;

    // timeline item for run keeper
    public static final int RUN_KEEPER = 0x12C;

    // TIMELINE ITEM FOR MAP MY FITNESS
    public static final int MAP_MY_FITNESS = 0x12D;

    private TimelineItemTypeOptions() {

    }
}
