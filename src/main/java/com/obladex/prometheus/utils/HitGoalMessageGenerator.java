package com.obladex.prometheus.utils;

import android.content.Context;

import com.obladex.prometheus.R;

import java.util.Random;

/**
 * Picks the cheer shown on today's activity card once the goal is hit.
 */
public class HitGoalMessageGenerator {

    private static final Random random = new Random();

    /**
     * Gender 1 (female) draws from the female messages, any other value from the male ones.
     */
    public static String randomizeHitGoalMessage(Context context, int gender) {
        String[] messages = context.getResources().getStringArray(gender == 1
                ? R.array.hit_goal_messages_female
                : R.array.hit_goal_messages_male);
        if (messages.length == 0) {
            return "";
        }
        return messages[random.nextInt(messages.length)];
    }
}
