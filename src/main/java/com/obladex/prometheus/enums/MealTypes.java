package com.obladex.prometheus.enums;

public class MealTypes {
    /**
     * These strings are compared as plain text, so case and spelling must stay as written.
     */
    public static final String SNACKS = "Snacks";
    public static final String BREAKFAST = "Breakfast";
    public static final String LUNCH = "Lunch";
    public static final String DINNER = "Dinner";



	// private MealTypes impossible create instance of this
	private MealTypes() {}
}
