/*
 * Plain public holder for one day's label, start and end times and time zone offset.
 */
package com.obladex.prometheus.models;

public class DayRange {
    
    public int timezoneOffset;

    public String day;

    public long startTime;

    public long endTime;

    public String toString() {
        // The output order differs from the field order: the offset comes last.
        return String.format("%s, %d, %d, %d", this.day, this.startTime, this.endTime, this.timezoneOffset);
    }
}
