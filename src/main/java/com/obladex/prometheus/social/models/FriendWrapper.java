/*
 * Pairs a Friend with a display status kept separately from the Friend's own status. The
 * single-argument constructor and wrappList default that status to approved.
 */
package com.obladex.prometheus.social.models;

import java.util.LinkedList;
import java.util.List;

public class FriendWrapper {
    /**
     * Same values as Friend's status constants, so the two can be compared directly.
     */
    public static final int FRIEND_STATUS_NOT_REQUESTED = 0;
    public static final int FRIEND_STATUS_REQUESTED_FROM_ME = 1;
    public static final int FRIEND_STATUS_REQUESTED_TO_ME = 2;
    public static final int FRIEND_STATUS_APPROVED = 3;
    public static final int FRIEND_STATUS_IGNORED = 4;
    public static final int FRIEND_STATUS_REJECTED = 5;
    public static final int FRIEND_STATUS_EDITABLE = 6;

    private Friend friend;
    private int status;

    /**
     * For example, new FriendWrapper(f).getStatus() returns 3.
     */
    public FriendWrapper(Friend friend) {
        this(friend, FRIEND_STATUS_APPROVED);
    }

    public FriendWrapper(Friend friend, int status) {
        this.friend = friend;
        this.status = status;
    }

    public Friend getFriend() {
        return friend;
    }

    public int getStatus() {
        return status;
    }

    public void setFriend(Friend friend) {
        this.friend = friend;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static LinkedList<FriendWrapper> wrappList(List<Friend> friends) {
        return wrappList(friends, FRIEND_STATUS_APPROVED);
    }

    /**
     * A null input gives an empty list, not null. Each wrapper holds the same Friend object as the
     * input, and null elements are wrapped as they are.
     */
    public static LinkedList<FriendWrapper> wrappList(List<Friend> friends, int friendStatus) {
        LinkedList<FriendWrapper> wrappedFriends = new LinkedList<FriendWrapper>();
        if (friends != null) {
            for (Friend friend : friends) {
                wrappedFriends.add(new FriendWrapper(friend, friendStatus));
            }
        }
        return wrappedFriends;
    }
}
