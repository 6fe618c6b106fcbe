/*
 * String keys that name the width and the height of five tutorial views, one pair for each view.
 */
package com.obladex.prometheus.story.enums;

public class TUTORIAL_STEP_SERIAL_TYPE {
	/**
	 * Each constant's value is the key text itself, so editing a value changes the key and not
	 * just a label.
	 */
	public static final String FIRST_VIEW_WIDTH = "first_view_width";
	public static final String FIRST_VIEW_HEIGHT = "first_view_height";
	public static final String SECOND_VIEW_WIDTH = "second_view_width";
	public static final String SECOND_VIEW_HEIGHT = "second_view_height";
	public static final String THIRD_VIEW_WIDTH = "third_view_width";
	public static final String THIRD_VIEW_HEIGHT = "third_view_height";
	public static final String FOURTH_VIEW_WIDTH = "fourth_view_width";
	public static final String FOURTH_VIEW_HEIGHT = "fourth_view_height";
	public static final String FIFTH_VIEW_WIDTH = "fifth_view_width";
	public static final String FIFTH_VIEW_HEIGHT = "fifthview_height";
}
