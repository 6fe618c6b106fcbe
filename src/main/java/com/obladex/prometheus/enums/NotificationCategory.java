/*
 * Integer notification codes grouped by nested class: event categories, then separate code sets
 * for personal, social and referral notifications.
 */
package com.obladex.prometheus.enums;

public class NotificationCategory {

    private NotificationCategory() {// this class should not be instance;

    }

    /**
     * Top-level categories use 0, 1, 2 and 4; no constant takes 3.
     */
    public static class EventCategory {
        public static final int DEFAULT = 0;
        public static final int PERSONAL = 1;
        public static final int SOCIAL = 2;
        public static final int REFERAL = 4;

        private EventCategory() {}
    }

    /**
     * Personal codes run 1 to 6, then jump to 10; each nested set starts its own numbering at 1.
     */
    public static class PersonalCategory {
        public static final int BEST_STREAK = 1;
        public static final int PERSONAL_BEST = 2;
        public static final int HASNT_SYNCED_FOR_DAYS = 3;
        public static final int FRIEND_REQUEST = 4;
        public static final int NEW_FRIEND_JOINED = 5;
        public static final int LOW_BATTERY = 6;
        public static final int QQ_EXPIRED = 10;


        private PersonalCategory() {}
    }

    /**
     * Social codes 1 to 6 cover taking the lead, passing two friends or falling behind, with
     * separate values for the friend view.
     */
    public static class SocialCategory {
        public static final int TOOK_LEAD_AND_PASSED_2_FRIENDS = 1;
        public static final int TOOK_LEAD = 2;
        public static final int PASSED_2_FRIENDS = 3;
        public static final int BEHIND_A_FRIEND = 4;
        public static final int TOOK_LEAD_IN_FRIEND_VIEW = 5;
        public static final int BEHIND_A_FRIEND_IN_FRIEND_VIEW = 6;

        private SocialCategory() {}
    }

    public static class ReferalCategory {
        public static final int PURCHASE_SUCCESS = 1;
    }
}
