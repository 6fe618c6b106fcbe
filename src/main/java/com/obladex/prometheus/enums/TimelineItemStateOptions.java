/*
 * Timeline item states: 0 for normal and 1 for deleted.
 */
package com.obladex.prometheus.enums;

public class TimelineItemStateOptions {

    public static int NORMAL = 0x0;

    public static final int DELETED = 0x1;

    private TimelineItemStateOptions() {

    }
}
