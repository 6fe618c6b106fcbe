/*
 * Wraps a list of Friend objects in a public final field, holding the reference as passed in.
 */
package com.obladex.prometheus.event;

import com.obladex.prometheus.social.models.Friend;

import java.util.List;

public class CurrenFriendChangeEvent {

    public final List<Friend> Friends;

    public CurrenFriendChangeEvent(List<Friend> friends){
        Friends = friends;
    }

}
