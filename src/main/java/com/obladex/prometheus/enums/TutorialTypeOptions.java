/*
 * Holds the intent extra key for a tutorial type, plus int types 0 to 3, with -1 for an unknown
 * type.
 */
package com.obladex.prometheus.enums;

public class TutorialTypeOptions {

    public final static String INTENT_EXTRA_TUTORIAL_TYPE = "TUTORIAL_TYPE";

    public final static int TUTORIAL_UNKNOW = -1;

    public final static int TUTORIAL_SHINE = 0x0;

    public final static int TUTORIAL_FLASH = 0x1;

    public final static int TUTORIAL_YO = 0x2;

    public static final int TUTORIAL_SPOTIFY = 0x3;
}
