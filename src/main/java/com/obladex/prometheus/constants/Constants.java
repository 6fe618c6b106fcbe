package com.obladex.prometheus.constants;

public abstract class Constants {
    /** When calculate percentage, if denominator is zero, it is better to 
     * have a small denominator instead of "divide to zero exception".
     */
    public static final double EPSILON = 0.00001;
    /**
     * These are mutable and stay 0 until assigned, so early readers see 0.
     */
    public static int deviceWidth = 0;
    public static int deviceHeight = 0;
    public static final String APP_FOLDER_ROOT = "/shine";
    /**
     * This is the four-letter text "null", not a null reference, so compare it with equals.
     */
    public static final String REQUEST_MSG_NO_ERROR = "null";
    public static final int DEFAULT_GOAL_LEVEL = 2; 
    public static final int NO_ASSOCIATED_OBJECT_ID = -1;
    /**
     * This is literal placeholder text, not null, and the field is not final.
     */
    public static String TRYOUT_EMAIL = "<null>"; 
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_PUT = "PUT";

    public static final double PROGRESS_CIRCLE_GREY_OUTER_CIRCLE_ALPHA = 0.2;

    /**
     * GENDER
     */
    public static int GENDER_MALE = 0;
    public static int GENDER_FEMALE = 1;

    /**
     * UNIT SYSTEM
     */
    public static int UNIT_SYSTEM_US = 0;
    /**
     * UNIT_SYSTEM_US is the value CommonData.reset() restores.
     */
    public static int UNIT_SYSTEM_METRIC = 1;

    /**
     * USER TYPE
     */
    public static int USER_TYPE_NORMAL = 0;
    public static int USER_TYPE_TROUBLEMAKER = 1;

}
