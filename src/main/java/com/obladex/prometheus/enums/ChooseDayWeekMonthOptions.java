package com.obladex.prometheus.enums;

public class ChooseDayWeekMonthOptions {
    /**
     * Period choices from 0 to 2; DAY is the zero value.
     */
    public final static int DAY = 0;
    public final static int WEEK = 1;
    public final static int MONTH = 2;

	// private ChooseDayWeekMonthOptions impossible create instance of this
	private ChooseDayWeekMonthOptions() {}
}
