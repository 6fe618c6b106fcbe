/*
 * Maps an activity level code to its goal value: 1 gives 1500, 2 gives 2500, and 3 or any other
 * code gives 4000.
 */
package com.obladex.prometheus.models;

public class GoalLevel {

    public static final int KINDA_ACTIVE = 1;

    public static final int PRETTY_ACTIVE = 2;

    public static final int VERY_ACTIVE = 3;

    public static int getGoalValueForLevel(int level) {
        switch (level) {
        case KINDA_ACTIVE:
            return 1500;
        case PRETTY_ACTIVE:
            return 2500;
        case VERY_ACTIVE:
        default:
            return 4000;
        }
    }

}
