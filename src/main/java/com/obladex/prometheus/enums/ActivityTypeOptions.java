/*
 * Integer codes for activity types: 0 for unknown and 1 to 9 for sports and exercise, with
 * sleeping, gap and other set apart at 100, 1000 and 2000.
 */
package com.obladex.prometheus.enums;

public class ActivityTypeOptions {
	
	public static final int UNKNOWN = 0;
	public static final int RUNNING = 1;
	public static final int CYCLING = 2;
	public static final int SWIMMING = 3;
	public static final int WALKING = 4;
	public static final int TENNIS = 5;
	public static final int BASKETBALL = 6;
	public static final int FOOTBALL = 7;
	public static final int YOGA = 8;
	public static final int DANCING = 9;

    public static final int SLEEPING = 100;
    public static final int GAP = 1000;
    public static final int OTHER = 2000;
	
	// private ActivityTypeOptions impossible create instance of this
	private ActivityTypeOptions() {}
}
