/*
 * Holds a single source-name string constant, in a class that cannot be instantiated.
 */
package com.obladex.prometheus.enums;

public class TimelineItemSourceOptions {

    public static final String MYFITNESSPAL = "myfitnesspal";

    private TimelineItemSourceOptions() {

    }
}
